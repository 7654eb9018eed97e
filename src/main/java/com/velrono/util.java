/*
 * Holds shared constants and static helpers for per-page book text files in the app's private
 * files directory, a saved reading list kept as one delimited string in SharedPreferences, and
 * resetting per-book pagination keys. The list helpers always read, modify and write: addBooksList
 * and removeBooksList load the whole list with readBooksList, change it, and rewrite it with
 * saveBooksList. Page files are named from FILE_SAVE_FORMAT, so saveBookPage, readBookPage and
 * delBookPage with the same id and page all use the same file.
 */
package com.velrono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class util {

    static String HOST_DOMAIN = "reader-server.example";
    /**
     * Book id then page number, e.g. id "42" and page 3 give "book_42_3.txt".
     */
    static String FILE_SAVE_FORMAT = "book_%s_%d.txt";
    /**
     * Filled with a book id to form that book's pagination key; resetPaginationState removes these
     * keys.
     */
    static String KEY_BOOK_STATE = "KEY_BOOK_STATE_%s";
    static String KEY_BOOK_MARK = "KEY_BOOK_MARK_%s";
    static String KEY_SET_ORIENT = "KEY_SET_ORIENT";
    static String KEY_AD_TIME = "KEY_AD_TIME";
    static String KEY_AD_VIDEO_ASK = "KEY_AD_VIDEO_ASK";

    public static boolean AD_FREE = false;

    /**
     * Returns true only if the file existed and was deleted, false otherwise.
     */
    public static boolean delBookPage(Context context, String book_id, int page){
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);
        try {
            Log.i("***DELETE", "DEL PAGE:" + filename);
            File path = context.getFilesDir();
            File file = new File(path, filename);
            return file.delete();
        }catch (Exception e){
            Log.i("***ERROR", "ERROR DELETE FILE");
            e.printStackTrace();
        }
        return false;
    }

    public static void saveBookPage(Context context, String text, String book_id, int page){
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);
        try{
            File path = context.getFilesDir();
            // FileWriter overwrites any existing file for this page.
            FileWriter writer = new FileWriter(new File(path, filename));
            writer.write(text);
            writer.close();
        }catch (IOException e){
            Log.i("***ERROR", "ERROR WRITE FILE");
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the file is missing or can't be read.
     */
    public static String readBookPage(Context context, String book_id, int page){
        String filename = String.format(FILE_SAVE_FORMAT, book_id, page);
        StringBuilder text = new StringBuilder();
        try{
            File path = context.getFilesDir();
            File readFrom = new File(path, filename);
            FileReader reader = new FileReader(readFrom);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String line;
            while((line = bufferedReader.readLine()) != null){
                // readLine drops line breaks and none are added back, so "a\nb" reads back as
                // "ab".
                text.append(line);
            }
            bufferedReader.close();
        }catch (FileNotFoundException e){
            Log.i("***ERROR", "NO FILE");
            return "";
        }catch (IOException e) {
            Log.i("***ERROR", "ERROR READ FILE");
            e.printStackTrace();
            return "";
        }
        return text.toString();
     }

     //Books Saved List
     static void saveBooksList(SharedPreferences preferences, ArrayList<mBook> books){

         //Records "name,author,id" separated by "####"
         String str = "";
         // Each book appends name, author and id, e.g. "War", "Leo", "7" gives "War,Leo,7####";
         // the whole list is rewritten each time.
         for(int i=0; i<books.size(); i++){
             mBook book = books.get(i);
             str += book.name+",";
             str += book.author+",";
             str += book.book_id+"####";
         }
         Log.i("SAVE LIST","ARRAY SZ:"+books.size());

         SharedPreferences.Editor editor = preferences.edit();
         editor.putString("KEY_BOOKS_LIST", str);
         // commit writes synchronously before returning.
         editor.commit();
     }

     static ArrayList<mBook> readBooksList(SharedPreferences preferences) {
         ArrayList<mBook> books = new ArrayList<mBook>();

         String str = preferences.getString("KEY_BOOKS_LIST", "");

         // A missing key reads as "", which splits into one empty element that the length check
         // skips.
         String[] arr = str.split("####");//Split records array

         for (int i = 0; i < arr.length; i++) {

             String record = arr[i];

             // Records of three characters or fewer are ignored.
             if (record.length() > 3) {
                 String[] parts = record.split(",");

                 // Records with fewer than three comma-separated fields are dropped.
                 if (parts.length == 3) {
                     mBook book = new mBook();
                     book.name = parts[0];
                     book.author = parts[1];
                     book.book_id = parts[2];
                     books.add(book);
                 } else if (parts.length > 3) {

                     // With more than three fields the last two are author and id, and the rest
                     // are rejoined with commas as the name, e.g. "A,B,Leo,7" gives name "A,B".
                     mBook book = new mBook();

                     book.name = "";
                     for (int j = 0; j < parts.length - 2; j++) {
                         if (j != 0) book.name += ",";
                         book.name += parts[j];
                     }
                     book.author = parts[parts.length - 2];
                     book.book_id = parts[parts.length - 1];
                     books.add(book);
                 }
             }
         }

         Log.i("READ LIST", "ARRAY SZ:" + books.size());

         return books;
     }

     static void addBooksList(SharedPreferences preferences, mBook book){
         Log.i("ADD LIST", "BOOK ID:"+book.book_id);

         ArrayList<mBook> books = readBooksList(preferences);
         // New entries go to index 0, so the list is kept newest first.
         books.add(0, book);

         saveBooksList(preferences, books);
     }

     static void removeBooksList(SharedPreferences preferences, mBook book){
         Log.i("REMOVE LIST", "BOOK ID:"+book.book_id);

         ArrayList<mBook> books = readBooksList(preferences);

         // Only the first entry with a matching id is removed.
         for(int i=0; i<books.size(); i++) {
             mBook _book = books.get(i);
             if (_book.book_id.equals(book.book_id)) {
                 Log.i("REMOVE LIST", "REMOVED BOOK ID:" + book.book_id);
                 books.remove(i);
                 break;
             }
         }

         saveBooksList(preferences, books);
     }

     static void resetPaginationState(SharedPreferences preferences) {

         SharedPreferences.Editor editor = preferences.edit();
         // Only books currently in the saved list have their state key removed.
         ArrayList<mBook> books = readBooksList(preferences);

         for (int i = 0; i < books.size(); i++) {
             mBook book = books.get(i);
             String key_state = String.format(util.KEY_BOOK_STATE, book.book_id);
             editor.remove(key_state);
         }

         editor.commit();
     }

    static void reportBOOK(Activity activity, String book_id){

        try{
            // Opens the report page for this id in whatever app handles the URL; an exception, for
            // example when no app handles it, is printed and ignored.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+HOST_DOMAIN+ "/report.php?id=" + book_id)));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

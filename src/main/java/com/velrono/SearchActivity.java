/*
 * Lets the user type a query, sends it to the server's search endpoint on a background pool, and
 * lists the returned books; tapping a book opens a dialog whose description is fetched separately.
 * Network work runs in Runnables built by doSearch and getDesc and submitted to executorService,
 * and every UI change is posted back through mHandler to the main thread. The shared books list is
 * changed only on the main thread: searchBooks clears it, and the search callback refills it
 * before a new SearchListAdapter reads it. Choosing to read moves the book to the front of the
 * saved list in preferences and starts BookActivity with its id.
 */
package com.velrono;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SearchActivity extends AppCompatActivity  {

    /**
     * Created in onCreate on the main thread, so Runnables posted to it from worker threads run
     * there; showError depends on this.
     */
    Handler mHandler;
    ExecutorService executorService;
    /**
     * Backing data for both the adapter and the item click, so list position pos maps directly to
     * books.get(pos).
     */
    ArrayList<mBook> books = new ArrayList<mBook> ();
    ListView mList;
    EditText mText;
    ImageView btnBack;
    TextView txtHelp;
    SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);
        mHandler = new Handler();
        // Up to five searches and description fetches can run at the same time; the pool is shut
        // down in onDestroy.
        executorService = Executors.newFixedThreadPool(5);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(SearchActivity.this);

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long id)
            {
                // The index is valid because the adapter's count is books.size() and books only
                // changes on the main thread.
                mBook b = books.get(pos);
                Log.i("BOOK", "BOOK:"+b.name);
                showBook(b);
            }
        });

        mText = findViewById(R.id.mText);
        mText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if(actionId == EditorInfo.IME_ACTION_SEARCH ){
                    String search_text = mText.getText().toString();

                    Log.i("mText", "SEARCH:"+search_text);

                    // Queries shorter than three characters are rejected before any request is
                    // made, e.g. "ab" shows a toast and starts no search; returning false leaves
                    // the editor's default handling in place.
                    if(search_text.length()<3){
                        showError("Запрос поиска должен быть не менее 3х букв");
                        return false;
                    }

                    searchBooks(search_text);
                }
                return false;
            }
        });

        txtHelp = findViewById(R.id.txtHelp);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks but lets submitted ones finish, and a finishing task still
        // posts to mHandler.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Must run on the main thread because it clears books and detaches the adapter.
     */
    void searchBooks(String text){

        txtHelp.setVisibility(View.VISIBLE);

        books.clear();
        // Detaching the adapter right after clearing keeps the list from showing rows while the
        // new search runs.
        mList.setAdapter(null);
        fg_cancel = false;

        final ProgressDialog pd = new ProgressDialog(SearchActivity.this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Поиск книг...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        // Cancelling the spinner dismisses it, and the result callback detects that through
        // isShowing and drops this search's results.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                fg_cancel = true;
            }
        });
        pd.show();
        // The dialog is handed to the task so that its completion can dismiss it and tell whether
        // this search was cancelled.
        executorService.submit(doSearch(text,pd));
    }

    boolean fg_cancel;

    /**
     * Builds the task for one search; it runs on a worker thread and touches views only through
     * mHandler.
     */
    Runnable doSearch(final String text, final ProgressDialog pd){
        return new Runnable() {
            @Override
            public void run() {
                // this search's own list and answer: a cancelled search may still run beside the next one
                final ArrayList<mBook> list = new ArrayList<mBook>();
                JSONArray books_ar;
                try {

                    Log.i("SEARCH", "TEXT:"+text);

                    // POST form with fields code and text, a 20-second timeout and the text
                    // encoded as UTF-8.
                    Connection.Response response = Jsoup.connect("http://"+util.HOST_DOMAIN+"/se.php")
                            .timeout(20*1000)
                            .method(Connection.Method.POST)
                            .data("code","API_CODE_PLACEHOLDER")
                            .data("text",text)
                            .postDataCharset("UTF8")
                            .execute();

                    int statusCode = response.statusCode();
                    // Any status other than 200 ends the task here with only a toast; the result
                    // callback below is not posted.
                    if(statusCode != 200) {
                        showError("Ошибка соединения");
                        return;
                    }

                    String body = response.body();
                    Log.i("HTML","BODY:"+body);

                    //****************************************************************************** GET JSON

                    books_ar = new JSONArray(body);
                    Log.i("GET LIST", "COUNT: "+ books_ar.length());

                    // Each element needs id as an int plus gender, title and author; a missing key
                    // or wrong type throws into the catch, and the books parsed before it stay in
                    // list.
                    for(int i=0;i<books_ar.length();i++){

                        mBook b = new mBook();
                        JSONObject jo_book = books_ar.getJSONObject(i);
                        b.book_id = ""+jo_book.getInt("id");
                        // Html.fromHtml turns tags and entities in the server strings into plain
                        // text, e.g. "&amp;" becomes "&".
                        b.genre = Html.fromHtml(jo_book.getString("gender")).toString();
                        b.name = Html.fromHtml(jo_book.getString("title")).toString();
                        b.author = Html.fromHtml(jo_book.getString("author")).toString();
                        list.add(b);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // After an error, control still falls through to post the result, so a partial
                    // or empty list is shown.
                    showError("Ошибка поиска");
                }

                // Runs on the main thread, the only place books is refilled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the spinner was cancelled or is already gone, this search's results
                        // are discarded.
                        if (!pd.isShowing()) return; // cancelled
                        try{
                            // An exception from dismissing is caught so that the list is still
                            // filled.
                            pd.dismiss();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // books was emptied in searchBooks, so it now holds exactly this search's
                        // results.
                        books.addAll(list);
                        mList.setAdapter(new SearchListAdapter(SearchActivity.this));
                        // An empty result keeps the help text visible and shows a not-found toast;
                        // otherwise the help text is hidden.
                        if(books.size() == 0) showError("Книг не найдено");
                        else txtHelp.setVisibility(View.INVISIBLE);
                    }
                });
            }
        };
    }

    /**
     * Callable from worker threads because the toast is shown through mHandler on the main thread.
     */
    void showError(final String text){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SearchActivity.this,text,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches one book's description into the already-shown dialog pd; on failure or an empty
     * array the dialog keeps its loading message.
     */
    Runnable getDesc(final String book_id, final AlertDialog pd){
        return new Runnable() {
            @Override
            public void run() {
                try {

                    Log.i("DESCRIPTION", "ID:"+book_id);

                    // Same request shape as the search, but with field id instead of text.
                    Connection.Response response = Jsoup.connect("http://"+util.HOST_DOMAIN+"/desc.php" )
                            .timeout(20*1000)
                            .method(Connection.Method.POST)
                            .data("code","API_CODE_PLACEHOLDER")
                            .data("id",book_id)
                            .postDataCharset("UTF8")
                            .execute();

                    int statusCode = response.statusCode();
                    if(statusCode != 200) {
                        showError("Ошибка соединения");
                        return;
                    }

                    String body = response.body();
                    Log.i("HTML","BODY:"+body);
                    //****************************************************************************** GET JSON

                    JSONArray d_ar = new JSONArray(body);
                    Log.i("GET LIST", "COUNT: "+ d_ar.length());

                    // Only the first element's desc is used; any further elements are ignored.
                    if(d_ar.length()>0) {
                        JSONObject jo_desc = d_ar.getJSONObject(0);
                        String descr = jo_desc.getString("desc");
                        // Tabs are stripped before the HTML is decoded to plain text.
                        descr = descr.replaceAll("\t","");
                        final String desc = Html.fromHtml(descr).toString();
                        // setMessage has to run on the main thread, so the update is posted.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pd.setMessage(desc);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showError("Ошибка сервера"+"\nПопробуйте позже");
                }
            }
        };
    }

    /**
     * Shows the dialog at once with a loading message, then starts getDesc, which replaces that
     * message when the description arrives.
     */
    void showBook(final mBook book){
        Log.i("SHOW BOOK", "BOOK:"+book.name);
        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
        builder.setTitle(book.name);
        builder.setMessage("Загрузка описания...");
        // Reading starts BookActivity with the book id in the extra BOOK_ID.
        builder.setPositiveButton("Читать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent i = new Intent(SearchActivity.this, BookActivity.class);
                i.putExtra("BOOK_ID", book.book_id);
                startActivity(i);

                //Add to books list
                util.removeBooksList(mPreferences, book);
                // The entry with the same id is removed first, so the book appears once and at the
                // front of the saved list.
                util.addBooksList(mPreferences, book);
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog dlg = builder.create();
        dlg.show();

        // Submitted after show() so the dialog already exists when the description arrives.
        executorService.submit(getDesc(book.book_id, dlg));
    }

    /**
     * Inner class so it reads the activity's books directly; a new instance is set after each
     * search.
     */
    public class SearchListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        Context context;

        public SearchListAdapter(Context context) {

            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {

            // The count follows books live, so books must not change without the adapter being
            // reset.
            return books.size();
        }

        @Override
        public Object getItem(int arg0) {

            // Item data isn't exposed here; the click listener reads books directly.
            return null;
        }

        @Override
        public long getItemId(int arg0) {

            // Row ids are simply positions.
            return arg0;
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {

            // Recycled rows are reused as is; every field and the report listener are set again
            // below for the new position.
            if (view == null) {

                view = inflater.inflate(R.layout.search_list_item,parent,false );
            }

            final mBook book = books.get(pos);
            TextView txtName = view.findViewById(R.id.txtName);
            TextView txtAuthor = view.findViewById(R.id.txtAuthor);
            TextView txtGenre = view.findViewById(R.id.txtGenre);

            txtName.setText(book.name);
            txtAuthor.setText("Автор: "+book.author);
            txtGenre.setText("Жанр: "+book.genre);

            ImageView btnReport = view.findViewById(R.id.btn_report);
            // The listener is replaced on every bind so that a recycled row reports the book now
            // at this position.
            btnReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    util.reportBOOK(SearchActivity.this, book.book_id);
                }
            });

            return view;
        }

    }
}

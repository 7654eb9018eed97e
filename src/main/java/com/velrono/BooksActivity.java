/*
 * Shows the books saved in shared preferences as a list, opens one on tap and offers to delete it
 * on long press. The list is reread from preferences each time the screen resumes, so changes made
 * while a book was open, such as its reading position, appear on return. Opening a book removes
 * and re-adds its list entry so it moves to the end, and deletion clears its stored pages and
 * state before the entry is dropped. The inner adapter reads the outer books field directly, so
 * that field must be replaced before a new adapter is set.
 */
package com.velrono;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class BooksActivity extends AppCompatActivity {
    ListView mList;

    SharedPreferences mPreferences;

    /**
     * Holds the entries in display order; the positions passed to the list listeners index
     * straight into it.
     */
    ArrayList<mBook> books = new ArrayList<mBook>();
    ImageView btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.books_activity);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                mBook book = books.get(position);
                Log.i("BOOK", "BOOK:" + book.name);
                Intent intent = new Intent(BooksActivity.this, BookActivity.class);
                intent.putExtra("BOOK_ID", book.book_id);
                startActivity(intent);
                //переместить в конец списка
                util.removeBooksList(mPreferences, book);
                util.addBooksList(mPreferences, book);
            }
        });

        mList.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener () {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                mBook book = books.get(pos);
                askDelete(book);
                return true; // чтобы дважды не вызывалось
            }
        });


        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Rebuilds the adapter rather than notifying the old one; the field is swapped first because
     * getCount and getView read it.
     */
    void loadList() {
        books = util.readBooksList(mPreferences);
        mList.setAdapter(new MyBooksListAdapter(BooksActivity.this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here instead of in onCreate picks up the reorder done by a tap and any bookmark
        // change made while the book was open.
        loadList();
    }

    void askDelete(final mBook book) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(BooksActivity.this);
        dialog.setTitle("Предупреждение");
        dialog.setMessage("Удалить книгу:\n" + book.name);
        dialog.setPositiveButton("Удалить",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears stored pages 0 through 999 by index, one call per page, whether
                        // or not the book has that many.
                        for(int i = 0 ; i<1000 ; i++)
                            util.delBookPage(BooksActivity.this, book.book_id, i);
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.remove(String.format(util.KEY_BOOK_STATE, book.book_id));
                        // commit writes synchronously, so the removed state key is gone before the
                        // list is reread below.
                        editor.commit();
                        util.removeBooksList(mPreferences, book);
                        // Rereads the list after removal so the deleted row disappears and
                        // positions match the list again.
                        loadList();
                        dialog.dismiss();
                    }
                });
        dialog.setNegativeButton("Отмена",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();

    }

    public class MyBooksListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        Context context;

        public MyBooksListAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Only inflates when no recycled row is offered; a reused row has all its fields
            // overwritten below.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.books_list_item, parent, false);
            }

            final mBook book = books.get(position);

            TextView txt_name = vi.findViewById(R.id.txtName);
            TextView txt_author = vi.findViewById(R.id.txtAuthor);
            txt_name.setText(book.name);
            txt_author.setText("Автор: " + book.author);

            ImageView img_book = vi.findViewById(R.id.imgBook);
            // A missing bookmark reads as 0, so a book never opened shows the closed icon; any
            // other page, say 12, shows the open one.
            int cur_page = mPreferences.getInt(String.format(util.KEY_BOOK_MARK, book.book_id), 0);
            if(cur_page == 0)
                img_book.setImageResource(R.drawable.ico_book);
            else
                img_book.setImageResource(R.drawable.ico_book_open);

            return vi;
        }
    }



}

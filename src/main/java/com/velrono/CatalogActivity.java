/*
 * Browses a remote book catalog five entries at a time, filtered by a genre picked from a sliding
 * side menu. Each load clears the list, shows a cancellable spinner and hands a request to a
 * background pool; the worker parses the JSON reply into its own list and posts the result back
 * through a Handler to the main thread. Paging works by offset: start_pos moves by five, and the
 * previous and next buttons reappear only when there is an earlier page or the server sent more
 * than five entries. Tapping a book opens it and moves it to the end of the saved books list.
 */
package com.velrono;

import android.animation.Animator;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CatalogActivity extends AppCompatActivity {

    ListView mList, mMenu;
    LinearLayout menuBar;
    Handler mHandler;
    /**
     * start_pos is the offset of the page on screen and genre the menu index sent to the server;
     * both are read when the next load is queued.
     */
    int start_pos, genre;

    SharedPreferences mPreferences;
    ExecutorService executorService;
    /**
     * fg_menu tracks whether the side menu is open so the menu button can toggle it.
     */
    boolean fg_cancel, fg_menu;
    TextView txtTitle;
    ArrayList<mBook> books = new ArrayList<mBook>();
    ImageView btnBack, btnMenu, btnPrev, btnNext;

    /**
     * The index of each name is both the genre number sent in the request and the title shown, so
     * the order fixes which genre each entry asks for.
     */
    String items_name[] = { "Все", "Боевики", "Военные", "Детективы", "Детская проза", "Домашняя", "Драма",
            "Историческая проза", "Классика", "Медицина", "Научная фантастика", "Политика", "Приключение", "Психология", "Романы", "Сказки",
            "Современная проза", "Триллеры", "Ужасы и мистика", "Фэнтези", "Юмористическая проза"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalog_activity);
        mHandler=new Handler();
        // Five worker threads, so loads queued quickly can overlap; results come back through
        // mHandler, which belongs to the main thread because it is created here.
        executorService = Executors.newFixedThreadPool(5);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mList = findViewById(R.id.mList);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                mBook book = books.get(position);
                Log.i("BOOK", "BOOK:" + book.name);

                Intent intent = new Intent(CatalogActivity.this, BookActivity.class);
                intent.putExtra("BOOK_ID", book.book_id);
                startActivity(intent);
                //переместить в конец списка
                util.removeBooksList(mPreferences, book);
                util.addBooksList(mPreferences, book);
            }
        });

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtTitle = findViewById(R.id.txtTitle);
        menuBar = findViewById(R.id.menuBar);
        mMenu = findViewById(R.id.mMenu);
        mMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                // Picking a genre always restarts at offset 0 and closes the menu.
                genre = position;
                loadList(0);
                txtTitle.setText(items_name[position]);
                setBars(menuBar, false);
                fg_menu = false;
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.catalog_menu_item, items_name);
        mMenu.setAdapter(adapter);
        fg_menu = false;
        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fg_menu = !fg_menu;
                setBars(menuBar, fg_menu);
            }
        });

        btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous button is only shown when start_pos is above zero, so from offset 5
                // this goes back to 0 and never below.
                loadList(start_pos-5);
            }
        });
        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadList(start_pos+5);
            }
        });

        loadList(0);
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new loads but does not interrupt one already running.
        executorService.shutdown();
        super.onDestroy();
    }

    void loadList(int start) {
        start_pos = start;
        // Buttons are hidden and the list emptied up front, so nothing stale can be paged or
        // tapped while the request is in flight.
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);
        books.clear();
        mList.setAdapter(null);
        fg_cancel = false;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Необходимо подождать");
        pd.setMessage("Поиск книг...");
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                fg_cancel = true;
            }
        });
        pd.show();
        // genre and start_pos are passed by value, so a later change to the fields does not alter
        // this request.
        executorService.submit(doLoad(genre, start_pos, pd));
    }

    Runnable doLoad(final int genre, final int start_pos, final ProgressDialog pd) {
        return new Runnable() {
            @Override
            public void run() {
                // this load's own list and answer: a cancelled load may still run beside the next one
                final ArrayList<mBook> list = new ArrayList<mBook>();
                JSONArray books_ar = null;
                try {
                    Log.i("SEARCH", "GENRE:"+items_name[genre]+"  START:" + start_pos);
                    // Posts the access code, genre number and offset with a 20 second timeout; any
                    // network or parse failure lands in the catch below.
                    Connection.Response response = Jsoup.connect("http://" + util.HOST_DOMAIN + "/cat.php").timeout(20000).method(Connection.Method.POST)
                            .data("code", "ACCESS_CODE_PLACEHOLDER")
                            .data("g", "" + genre)
                            .data("start", "" + start_pos)
                            .execute();
                    if (response.statusCode() != 200) {
                        showError("Ошибка соединения");
                        return;
                    }
                    String html = response.body();
                    Log.i("HTML", "BODY:" + html);
                    // The body must be a JSON array of objects with id, title, author and desc;
                    // anything else throws and is reported as a server error.
                    books_ar = new JSONArray(html);
                    Log.i("GET LIST", "COUNT: " + books_ar.length());

                    // only the first five are shown; more entries mean there is a next page
                    int max = books_ar.length();
                    if(max>5)
                        max=5;

                    for (int i = 0; i < max; i++) {
                        mBook book = new mBook();
                        JSONObject c = books_ar.getJSONObject(i);
                        book.book_id = "" + c.getInt("id");
                        // fromHtml turns markup and entities in the fields into plain text for the
                        // list.
                        book.name = Html.fromHtml(c.getString("title")).toString();
                        book.author = Html.fromHtml(c.getString("author")).toString();
                        String desc = c.getString("desc");
                        desc = desc.replaceAll("\t","");
                        book.desc = Html.fromHtml(desc).toString();
                        list.add(book);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a failure the partly filled list is still posted below, so entries
                    // parsed before the error appear.
                    showError("Ошибка сервера\nПопробуйте повторить через несколько минут");
                }
                // Example: asking for offset 10 and getting 6 entries shows 5, sets more, and next
                // then asks for 15; getting 3 shows all 3 and leaves next hidden.
                final boolean more = books_ar!=null && books_ar.length()>5;
                mHandler.post(new Runnable() {
                    public void run() {
                        // A cancelled spinner is no longer showing, so that load's result is
                        // dropped and the list stays empty.
                        if (!pd.isShowing()) return; // cancelled
                        try { pd.dismiss();
                        } catch (Exception e) { e.printStackTrace(); }
                        // books is only touched here on the main thread; it was cleared when this
                        // load was queued.
                        books.addAll(list);
                        mList.setAdapter(new CatalogListAdapter(CatalogActivity.this));
                        if(start_pos>0)
                            btnPrev.setVisibility(View.VISIBLE);
                        if(more)
                            btnNext.setVisibility(View.VISIBLE);
                    }
                });
            }
        };
    }
    void showError(final String er) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(CatalogActivity.this, er, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Showing slides the view to its resting position; hiding slides it one full width along x, so
     * a 300 pixel menu goes to translationX 300.
     */
    void setBars(View v, boolean show) {
        if(show)
            viewAnimate(v, View.VISIBLE, 0);
        else
            viewAnimate(v, View.INVISIBLE, 1);
    }
    void viewAnimate(final View v, final int vis, int dx) {
        v.animate().translationX(v.getWidth() * dx ).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Becoming visible at the start lets the slide-in be seen; hiding waits for the
                // end so the slide-out is seen.
                if(vis==View.VISIBLE)
                    v.setVisibility(vis);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(vis);
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }


    public class CatalogListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        Context context;

        public CatalogListAdapter(Context c) {
            context = c;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Counts the shared books field, which is why a new adapter is set only after it is
            // filled.
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // Recycled rows are reused; every field and the report listener are set again below,
            // so a row never keeps another book's handler.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.catalog_list_item, parent, false);
            }

            final mBook book = books.get(position);

            TextView txt_name = vi.findViewById(R.id.txtName);
            TextView txt_author = vi.findViewById(R.id.txtAuthor);
            TextView txt_desc = vi.findViewById(R.id.txtDesc);
            txt_name.setText(book.name);
            txt_author.setText("Автор: " + book.author);
            txt_desc.setText(book.desc);

            ImageView btn_report = vi.findViewById(R.id.btn_report);
            btn_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the book by its id; book is final so each row's listener keeps its
                    // own entry.
                    util.reportBOOK(CatalogActivity.this, book.book_id);
                }
            });

            return vi;
        }
    }
}

/*
 * Checks the saved-books screen. Entries come from util's books list in shared preferences, with
 * the last added first. The book with a bookmark, saved layout and cached parts gets the open-book
 * icon. A tap opens a book and moves it to the top, and a confirmed long press deletes its cache
 * files, saved layout and list entry.
 */
package com.velrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BooksActivityTest extends AppTest {

    /**
     * Builds a new row view and reads the resource that its image was created from.
     */
    static int icon(BooksActivity a, int position) {
        View item = a.mList.getAdapter().getView(position, null, a.mList);
        return shadowOf(((ImageView) item.findViewById(R.id.imgBook)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsOpensAndDeletesBooks() throws Exception {
        util.addBooksList(prefs, book("102", "Дело о пропавшем ключе", "Олег Суровцев"));
        util.addBooksList(prefs, book("101", "Тихая пристань", "Анна Берестова"));
        // Book 101 was added last and is listed first, so position 0 is book 101.
        prefs.edit().putInt("KEY_BOOK_MARK_101", 40).putString("KEY_BOOK_STATE_101", "0,40,80").commit();
        BooksActivity a = Robolectric.buildActivity(BooksActivity.class).setup().get();
        util.saveBookPage(a, "Над заливом", "101", 0);
        util.saveBookPage(a, "<p>Над заливом</p>", "101", 3);

        TextView name = a.mList.getAdapter().getView(0, null, a.mList).findViewById(R.id.txtName);
        assertEquals("Тихая пристань", name.getText().toString());
        assertEquals(R.drawable.ico_book_open, icon(a, 0));
        assertEquals(R.drawable.ico_book, icon(a, 1));

        // Position 1 is book 102. Opening it starts BookActivity with that id and moves it to the
        // head of the stored list.
        a.mList.performItemClick(null, 1, 1);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("102", started.getStringExtra("BOOK_ID"));
        assertEquals("102", util.readBooksList(prefs).get(0).book_id);

        // A long press on position 0 (book 101) then confirm: both cache files and the saved state
        // go, and the list and adapter shrink to one.
        a.mList.getOnItemLongClickListener().onItemLongClick(a.mList, null, 0, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(a.getFilesDir(), "book_101_0.txt").exists());
        assertFalse(new File(a.getFilesDir(), "book_101_3.txt").exists());
        assertFalse(prefs.contains("KEY_BOOK_STATE_101"));
        assertEquals(1, util.readBooksList(prefs).size());
        assertEquals(1, a.mList.getAdapter().getCount());
    }
}

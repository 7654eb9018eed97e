/*
 * Drives the search screen. A query is sent through the editor's search action, and queries that
 * are too short are refused with a toast. Results fill a list that shows each book's genre, and a
 * tapped result fetches its description into a dialog whose positive button opens the book.
 * Searches run on executorService, so checks wait for the adapter.
 */
package com.velrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTest {

    static void search(SearchActivity a, String text) {
        a.mText.setText(text);
        // Fires the IME search action as the keyboard would, so the screen's editor-action
        // listener starts the search.
        a.mText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchesAndOpensBookFromItsDescription() throws Exception {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Two letters are refused before any request, and the list stays without an adapter.
        search(a, "Ти");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Запрос поиска должен быть не менее 3х букв", ShadowToast.getTextOfLatestToast());
        assertNull(a.mList.getAdapter());

        // A query with no match still sets an adapter, then toasts that nothing was found.
        search(a, "ёжик в тумане");
        waitFor(() -> a.mList.getAdapter() != null);
        assertEquals("Книг не найдено", ShadowToast.getTextOfLatestToast());

        // The upper-case query still finds two books.
        search(a, "БЕРЕСТ");
        waitFor(() -> a.mList.getAdapter() != null && a.mList.getAdapter().getCount() == 2);
        TextView genre = a.mList.getAdapter().getView(0, null, a.mList).findViewById(R.id.txtGenre);
        assertEquals("Жанр: Романы", genre.getText().toString());

        a.mList.performItemClick(null, 0, 0);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        waitFor(() -> message.getText().toString().startsWith("История о маяке"));
        // Confirming the description dialog opens the book and adds it to the head of the saved
        // list.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("BOOK_ID"));
        assertEquals("101", util.readBooksList(prefs).get(0).book_id);
    }

    @Test
    public void cancelledSearchStaysOutOfTheNextList() throws Exception {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // With every worker held, the cancelled search and the next one both queue. After release
        // only the second search's single result is listed.
        CountDownLatch busy = occupy(a.executorService);
        search(a, "БЕРЕСТ");
        ShadowDialog.getLatestDialog().cancel();
        search(a, "ёжик");
        release(a.executorService, busy);
        assertEquals(1, a.mList.getAdapter().getCount());
        assertEquals("Сказка о ленивом ёжике", a.books.get(0).name);
    }
}

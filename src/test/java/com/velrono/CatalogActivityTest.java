/*
 * Drives the catalogue screen against the local server. It covers paged book lists with next and
 * previous buttons, a genre menu that reloads the list under the genre's title, opening a book, an
 * error toast and a report button that opens a browser. Loads run on the screen's executorService
 * and post back to the main looper, so every check first waits for the list size it expects.
 */
package com.velrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogActivityTest extends AppTest {

    /**
     * Returns -1 until an adapter is set, so waiting for 0 only matches a list that was loaded
     * empty.
     */
    static int shown(CatalogActivity a) {
        return a.mList.getAdapter() == null ? -1 : a.mList.getAdapter().getCount();
    }

    @Test
    public void pagesGenresAndOpensBook() throws Exception {
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // The first page holds five books with only Next shown.
        waitFor(() -> shown(a) == 5);
        assertEquals(View.VISIBLE, a.btnNext.getVisibility());
        assertEquals(View.INVISIBLE, a.btnPrev.getVisibility());

        a.btnNext.performClick();
        // The second page holds two books with only Prev shown, which marks it as the last.
        waitFor(() -> shown(a) == 2);
        assertEquals("Записки старого врача", a.books.get(1).name);
        assertEquals(View.VISIBLE, a.btnPrev.getVisibility());
        assertEquals(View.INVISIBLE, a.btnNext.getVisibility());

        a.btnMenu.performClick();
        // One second of looper time lets the menu bar appear before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.menuBar.getVisibility());
        // Menu item 3 gives the detective list: the title changes and the list holds one book.
        a.mMenu.performItemClick(null, 3, 3);
        waitFor(() -> shown(a) == 1);
        assertEquals("Детективы", a.txtTitle.getText().toString());
        assertEquals("Дело о пропавшем ключе", a.books.get(0).name);

        a.mList.performItemClick(null, 0, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("102", started.getStringExtra("BOOK_ID"));
        // Opening a book from the catalogue also puts it at the head of the saved list.
        assertEquals("102", util.readBooksList(prefs).get(0).book_id);
    }

    @Test
    public void cancelledLoadStaysOutOfTheNextList() throws Exception {
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        waitFor(() -> shown(a) == 5);
        // With every worker held, the next-page load and the genre load both wait in the queue.
        // The first one's dialog is cancelled before either runs.
        CountDownLatch busy = occupy(a.executorService);
        a.btnNext.performClick();
        ShadowDialog.getLatestDialog().cancel();
        a.mMenu.performItemClick(null, 3, 3);
        release(a.executorService, busy);
        // After release the list must hold the genre's single book, not the cancelled page's two.
        assertEquals(1, shown(a));
        assertEquals("Дело о пропавшем ключе", a.books.get(0).name);
    }

    @Test
    public void serverFailureShowsToast() throws Exception {
        // The server is unreachable from the start, so the first load fails with an error toast
        // and an empty list.
        util.HOST_DOMAIN = closedHost();
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        waitFor(() -> shown(a) == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка сервера"));
    }

    @Test
    public void reportOpensBrowserAtBookPage() throws Exception {
        CatalogActivity a = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        waitFor(() -> shown(a) == 5);
        a.mList.getAdapter().getView(0, null, a.mList).findViewById(R.id.btn_report).performClick();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // A row's report button opens a VIEW intent at that book's report page on the current
        // host.
        assertEquals("http://" + util.HOST_DOMAIN + "/report.php?id=101", browser.getDataString());
    }
}

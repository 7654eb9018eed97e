/*
 * Drives BookActivity against the local book server. It covers loading by the BOOK_ID extra,
 * caching the downloaded parts as files, paging by pager, seek bar and volume keys, bookmarks, the
 * landscape two-page view, settings, notes, feedback and the ad timer. start only builds the
 * activity. open runs its lifecycle and waits for the pager's adapter, which pager, shown and text
 * then read. shown always reads the pager's first child view.
 */
package com.velrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.time.Duration;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;

/** A small screen, so that the stand-in's short book takes several pages. */
@Config(qualifiers = "w160dp-h200dp")
public class BookActivityTest extends AppTest {

    static ActivityController<BookActivity> start(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class);
        // A null id leaves the extra out, which one test uses to check that the screen closes.
        if (id != null) intent.putExtra("BOOK_ID", id);
        return Robolectric.buildActivity(BookActivity.class, intent);
    }

    /** Creates the screen and waits until the book is loaded and laid out into the pager. */
    static BookActivity open(ActivityController<BookActivity> c) throws Exception {
        c.setup();
        // Half a second of looper time lets work delayed during setup run before the adapter is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        BookActivity a = c.get();
        waitFor(() -> pager(a).getAdapter() != null);
        return a;
    }

    static ViewPager pager(BookActivity a) {
        return (ViewPager) a.findViewById(R.id.mPager);
    }

    static String shown(BookActivity a, int view) {
        return ((TextView) pager(a).getChildAt(0).findViewById(view)).getText().toString();
    }

    static String text(BookActivity a, int page) {
        // The text a page should hold, cut from the full text by the pagination's offsets, to
        // compare with what a page view displays.
        return a.mText.subSequence(a.mPagination.get(page).start, a.mPagination.get(page).end).toString();
    }

    static TextView message(Dialog dialog) {
        return dialog.findViewById(android.R.id.message);
    }

    /** A volume key turns the page; the pager settles as a drawn frame would finish its scroll. */
    static void turnPage(BookActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager(a).computeScroll();
        pager(a).computeScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The idle scroll state shows the turn has ended, which the later checks of the current
        // item and the ad time depend on.
        assertEquals(ViewPager.SCROLL_STATE_IDLE, a.last_state);
    }

    @Test
    public void readsEveryPageCachesTheBookAndPagesThroughIt() throws Exception {
        BookActivity a = open(start("101"));
        // A full load sets fg_full_load and writes cache part 0, while no part file numbered 4 is
        // written for this book.
        assertTrue(a.fg_full_load);
        assertTrue(a.mText.toString().startsWith("Над заливом поднимался туман"));
        assertTrue(a.mText.toString().contains("до самого горизонта"));
        assertTrue(new File(a.getFilesDir(), "book_101_0.txt").exists());
        assertFalse(new File(a.getFilesDir(), "book_101_4.txt").exists());
        int pages = a.mPagination.size();
        assertTrue(pages > 2);
        // In portrait the adapter count equals the page count, and tvMax shows the same number.
        assertEquals(pages, pager(a).getAdapter().getCount());
        assertEquals("" + pages, a.tvMax.getText().toString());
        assertEquals(text(a, 0), shown(a, R.id.tvPageContent));

        // Each tap goes through tapPage and toggles the bars: the first tap hides the top bar, the
        // second shows the bottom bar again.
        pager(a).getChildAt(0).performClick();
        assertEquals(View.INVISIBLE, a.topBar.getVisibility());
        pager(a).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, a.bottomBar.getVisibility());

        turnPage(a);
        // Pager items count from 0 while tvCur and the seek bar count from 1, so item 1 shows as
        // 2.
        assertEquals(1, pager(a).getCurrentItem());
        assertEquals("2", a.tvCur.getText().toString());
        assertEquals(2, a.sbPages.getProgress());
        // A D-pad step on the seek bar moves its progress by one, and the screen follows to page
        // 3.
        a.sbPages.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", a.tvCur.getText().toString());
        assertEquals(3, a.sbPages.getProgress());

        // the second open reads the cache: no server needed
        util.HOST_DOMAIN = closedHost();
        BookActivity again = open(start("101"));
        assertTrue(again.fg_full_load);
        // The same page count shows that the cached text is laid out just as the downloaded one
        // was.
        assertEquals(pages, again.mPagination.size());
    }

    @Test
    public void closesWithoutNumericIdOrWhenRemoved() throws Exception {
        // A missing or non-numeric id makes the screen finish after setup.
        for (String id : new String[]{null, "abc"}) {
            BookActivity a = start(id).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(a.isFinishing());
        }
        // For id 107 the server's answer makes the screen finish with a toast carrying the removal
        // notice.
        BookActivity removed = start("107").setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(removed::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("удалена по требованию правообладателя"));
    }

    @Test
    public void incompleteLoadAsksToDownloadAgain() throws Exception {
        // Caches parts 1 to 3 straight from the server but not part 0, then makes the server
        // unreachable, so the screen can only use the cached parts.
        for (int p = 1; p <= 3; p++) {
            String page = Jsoup.connect("http://" + util.HOST_DOMAIN + "/read_book.php?id=101&p=" + p).get().body().html();
            util.saveBookPage(RuntimeEnvironment.getApplication(), page, "101", p);
        }
        util.HOST_DOMAIN = closedHost();
        BookActivity a = open(start("101"));
        assertFalse(a.fg_full_load);
        // The screen shows the cached text but marks the load as incomplete and writes no part 0.
        assertFalse(new File(a.getFilesDir(), "book_101_0.txt").exists());
        assertTrue(a.mText.toString().contains("Ночью мимо прошёл пароход"));

        // Reaching the last page of an incomplete book raises the dialog that offers a new
        // download.
        pager(a).setCurrentItem(a.mPagination.size() - 1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Попробовать скачать снова?", message(ShadowDialog.getLatestDialog()).getText().toString());
    }

    @Test
    public void bookmarkComesBackOnReopen() throws Exception {
        BookActivity a = open(start("101"));
        int last = a.mPagination.size() - 1;
        pager(a).setCurrentItem(last, false);
        a.onBackPressed();
        assertEquals("Добавить закладку?", message(ShadowDialog.getLatestDialog()).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // The bookmark stores the page's pos offset, not its index, under a key that holds the
        // book id.
        assertEquals(a.mPagination.get(last).pos, prefs.getInt("KEY_BOOK_MARK_101", -1));

        ActivityController<BookActivity> c = start("101");
        BookActivity again = open(c);
        // Reopening restores the pager to the bookmarked page. Pausing then stores the current
        // page's offset without asking.
        assertEquals(last, pager(again).getCurrentItem());
        pager(again).setCurrentItem(1, false);
        c.pause();
        assertEquals(again.mPagination.get(1).pos, prefs.getInt("KEY_BOOK_MARK_101", -1));

        // "Нет" keeps the old bookmark when the screen goes
        c.resume();
        pager(again).setCurrentItem(2, false);
        again.onBackPressed();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        c.pause();
        // After declining, the later pause still leaves page 1's offset rather than page 2's.
        assertEquals(again.mPagination.get(1).pos, prefs.getInt("KEY_BOOK_MARK_101", -1));
    }

    @Test
    public void keysAndLeavingWhileLoadingKeepTheBookmark() throws Exception {
        // A bookmark saved earlier must survive a volume key and a pause that arrive before the
        // load has finished.
        prefs.edit().putInt("KEY_BOOK_MARK_101", 120).commit();
        ActivityController<BookActivity> c = start("101").setup();
        c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        c.pause();
        assertEquals(120, prefs.getInt("KEY_BOOK_MARK_101", -1));
    }

    @Test
    @Config(qualifiers = "w240dp-h160dp-land")
    public void landscapeShowsTwoPagesAScreen() throws Exception {
        // Both the preference and a landscape orientation are set before the screen is created.
        prefs.edit().putBoolean(util.KEY_SET_ORIENT, true).commit();
        ActivityController<BookActivity> c = start("101");
        c.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BookActivity a = open(c);
        int pages = a.mPagination.size();
        assertTrue(pages > 3);
        // Two pages per item, rounded up, in both the adapter and tvMax.
        assertEquals((pages + 1) / 2, pager(a).getAdapter().getCount());
        assertEquals("" + (pages + 1) / 2, a.tvMax.getText().toString());
        // The layout width is the left text view's width less 12 pixels.
        assertEquals(a.tvContent1.getWidth() - 12, a.w);
        // The single view is hidden, and the left and right views show pages 0 and 1.
        assertEquals(View.GONE, pager(a).getChildAt(0).findViewById(R.id.tvPageContent).getVisibility());
        assertEquals(text(a, 0), shown(a, R.id.tvPageContent1));
        assertEquals(text(a, 1), shown(a, R.id.tvPageContent2));
    }

    @Test
    public void settingsRestyleOrLayOutAgain() throws Exception {
        BookActivity a = open(start("101"));
        // The old pagination and adapter are kept so that identity tells a restyle apart from a
        // new layout.
        Pagination before = a.mPagination;
        PagerAdapter adapter = pager(a).getAdapter();
        a.btnSet.performClick();
        assertEquals(View.VISIBLE, a.setBar.getVisibility());

        // a background alone only restyles the pages
        a.btnBG3.performClick();
        a.btnApply.performClick();
        // The same adapter means no new layout. Only the page background and the saved KEY_SET_BG
        // change, and the settings bar closes.
        assertSame(adapter, pager(a).getAdapter());
        assertEquals(R.drawable.bg_text3, shadowOf(pager(a).getChildAt(0).getBackground()).getCreatedFromResId());
        assertEquals(3, prefs.getInt("KEY_SET_BG", 0));
        assertEquals(View.INVISIBLE, a.setBar.getVisibility());

        // another size and font lay the book out again
        for (int i = 0; i < 40; i++) a.btnTextUp.performClick();
        assertEquals(40f, a.txtSample.getTextSize(), 0.1f);
        // Font buttons select exclusively, and the third button is stored as index 2.
        a.txtFont3.performClick();
        assertTrue(a.txtFont3.isSelected());
        assertFalse(a.txtFont1.isSelected());
        a.btnApply.performClick();
        // A new size or font lays the book out again in the background. The new adapter marks the
        // end of that work, and the new offsets are saved under the book's state key.
        waitFor(() -> pager(a).getAdapter() != adapter);
        assertNotSame(before, a.mPagination);
        assertEquals(40, prefs.getInt("KEY_SET_SIZE", 0));
        assertEquals(2, prefs.getInt("KEY_SET_FONT", 0));
        assertFalse(prefs.getString("KEY_BOOK_STATE_101", "").isEmpty());
        TextView page = pager(a).getChildAt(0).findViewById(R.id.tvPageContent);
        assertEquals(40f, page.getTextSize(), 0.1f);

        for (int i = 0; i < 40; i++) a.btnTextDown.performClick();
        assertEquals(8f, a.txtSample.getTextSize(), 0.1f);
        // Size presses change only the sample until Apply, so Cancel leaves the saved size at 40.
        a.btnCancel.performClick();
        assertEquals(View.INVISIBLE, a.setBar.getVisibility());
        assertEquals(40, prefs.getInt("KEY_SET_SIZE", 0));

        // Night mode switches the button icon and the page text colour together.
        a.btnNight.performClick();
        assertEquals(R.drawable.btn_sun, shadowOf(a.btnNight.getDrawable()).getCreatedFromResId());
        assertEquals(0xfff0f0f0, page.getCurrentTextColor());
    }

    @Test
    public void notesComeFromServerAndAreKept() throws Exception {
        BookActivity a = open(start("101"));
        a.btnNote.performClick();
        TextView notes = message(ShadowDialog.getLatestDialog());
        // The notes arrive in the background and are kept in str_notes as tab-numbered paragraphs.
        waitFor(() -> notes.getText().toString().contains("Маяк стоял"));
        assertEquals("\t1.\tМаяк стоял на северном мысу до середины века.\n\n"
                + "\t2.\tЛоцманская книга велась смотрителем ежедневно.\n\n", a.str_notes);

        ShadowDialog.getLatestDialog().dismiss();
        util.HOST_DOMAIN = closedHost();
        a.btnNote.performClick();
        // With the server closed, the second click still shows the kept notes.
        assertEquals(a.str_notes, message(ShadowDialog.getLatestDialog()).getText().toString());
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        BookActivity a = open(start("101"));
        a.btnReport.performClick();
        // Confirming the first dialog opens a form whose address and message reach the server
        // together with the book id, which BookServer.reports records.
        click(DialogInterface.BUTTON_POSITIVE);
        Dialog form = ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(R.id.txtMail)).setText("reader@example.org");
        ((TextView) form.findViewById(R.id.txtMessage)).setText("Опечатка на второй странице");
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Ваше сообщение отправлено!".equals(ShadowToast.getTextOfLatestToast()));
        String[] sent = BookServer.reports.get(BookServer.reports.size() - 1);
        assertArrayEquals(new String[]{"reader@example.org", "Опечатка на второй странице", "101"}, sent);
    }

    @Test
    public void adTimeMovesOnAfterStartDelayOnly() throws Exception {
        BookActivity a = open(start("101"));
        long limit = prefs.getLong(util.KEY_AD_TIME, 0);
        turnPage(a);
        // A turn soon after opening leaves KEY_AD_TIME untouched.
        assertEquals(limit, prefs.getLong(util.KEY_AD_TIME, 0));

        // the start delay and the first gap have passed
        a.startTime -= 20000;
        // With startTime moved back 20 s and the limit just passed, the next turn pushes the limit
        // into the future. A turn before that new limit changes nothing.
        prefs.edit().putLong(util.KEY_AD_TIME, System.currentTimeMillis() - 1).commit();
        turnPage(a);
        long next = prefs.getLong(util.KEY_AD_TIME, 0);
        assertTrue(next > System.currentTimeMillis());
        turnPage(a);
        assertEquals(next, prefs.getLong(util.KEY_AD_TIME, 0));
    }
}

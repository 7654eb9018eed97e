/*
 * Tests Pagination on its own. Measured pages must follow each other and cover the whole text, and
 * a saved offset string must be used instead of measuring. assertCovers checks these rules for any
 * result.
 */
package com.velrono;

import static org.junit.Assert.*;

import android.text.TextPaint;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PaginationTest extends AppTest {

    static TextPaint paint() {
        return new TextView(RuntimeEnvironment.getApplication()).getPaint();
    }

    static void assertCovers(String text, Pagination p) {
        assertEquals(0, p.get(0).start);
        for (int i = 0; i < p.size(); i++) {
            // Every page must be non-empty, and pos must equal start.
            assertTrue(p.get(i).end > p.get(i).start);
            assertEquals(p.get(i).start, p.get(i).pos);
            if (i > 0) assertEquals(p.get(i - 1).end, p.get(i).start);
        }
        // The first page starts at 0 and the last ends at the text length.
        assertEquals(text.length(), p.get(p.size() - 1).end);
    }

    @Test
    public void pagesFollowEachOtherAndCoverTheText() {
        String text = "Строка за строкой.\n".repeat(40);
        // Forty equal lines in a 100 by 120 box need more than one page.
        Pagination pages = new Pagination(text, 100, 120, paint(), 1f, 0f, true);
        pages.layout(prefs, "1");
        assertTrue(pages.size() > 1);
        assertCovers(text, pages);

        // a page lower than a line still takes one line
        Pagination lines = new Pagination(text, 100, 1, paint(), 1f, 0f, true);
        lines.layout(prefs, "1");
        assertTrue(lines.size() > pages.size());
        assertCovers(text, lines);
    }

    @Test
    public void savedLayoutIsTakenBack() {
        // "0,12,30,41" gives three pages with the middle one running from 12 to 30. The text of 41
        // characters matches the last offset, so the cover check holds.
        prefs.edit().putString("KEY_BOOK_STATE_7", "0,12,30,41").commit();
        String text = "x".repeat(41);
        Pagination pages = new Pagination(text, 100, 120, paint(), 1f, 0f, true);
        pages.layout(prefs, "7");
        assertEquals(3, pages.size());
        assertEquals(12, pages.get(1).start);
        assertEquals(30, pages.get(1).end);
        assertCovers(text, pages);
    }
}

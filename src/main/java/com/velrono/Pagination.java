/*
 * Splits a text into pages that fit a given height, recording each page as a start/end range of
 * character offsets. layout must run before size or get. It either rebuilds the list from a saved
 * comma-separated offset string for the book, or measures the text with a StaticLayout using the
 * stored width, paint, spacing multiplier, extra spacing and padding flag. Either way, each page
 * ends where the next one starts.
 */
package com.velrono;

import android.content.SharedPreferences;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.ArrayList;

public class Pagination {
    CharSequence mText;
    int w, h;
    TextPaint paint;
    float sm, ls;
    boolean pad;
    ArrayList<bookPage> pages = new ArrayList<bookPage>();

    public Pagination(CharSequence text, int w, int h, TextPaint paint, float sm, float ls, boolean pad) {
        this.mText = text;
        this.w = w;
        this.h = h;
        this.paint = paint;
        this.sm = sm;
        this.ls = ls;
        this.pad = pad;
    }

    // Pages from the state saved by BookActivity.setPaginationState ("start,start,...,end"), else from a StaticLayout
    void layout(SharedPreferences preferences, String book_id) {
        // Clearing first lets layout run again without duplicating pages.
        pages.clear();
        String state = preferences.getString(String.format(util.KEY_BOOK_STATE, book_id), "");
        if (state.length() > 0) {
            String[] parts = state.split(",");
            // n offsets make n-1 pages, so "0,12,30,41" gives [0,12), [12,30) and [30,41).
            for (int i = 0; i < parts.length - 1; i++)
                pages.add(new bookPage(Integer.parseInt(parts[i]), Integer.parseInt(parts[i + 1])));
            return;
        }
        StaticLayout layout = new StaticLayout(mText, paint, w, Layout.Alignment.ALIGN_NORMAL, sm, ls, pad);
        int lines = layout.getLineCount();
        // the empty line after a closing line break makes no page of its own
        if (lines > 1 && layout.getLineStart(lines - 1) == mText.length()) lines--;
        int first = 0;
        while (first < lines) {
            int top = layout.getLineTop(first);
            int last = first;
            // Takes the next line while its bottom stays within h of the page top. The first line
            // is always taken, so a height below one line still gives one line per page and the
            // loop always advances.
            while (last + 1 < lines && layout.getLineBottom(last + 1) - top <= h)
                last++;
            pages.add(new bookPage(layout.getLineStart(first), layout.getLineEnd(last)));
            first = last + 1;
        }
    }

    int size() {
        return pages.size();
    }

    bookPage get(int i) {
        return pages.get(i);
    }
}

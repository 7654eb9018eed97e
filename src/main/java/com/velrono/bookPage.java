/*
 * Holds one page's character range, with pos starting at the page start.
 */
package com.velrono;

public class bookPage {
    int start, end, pos;

    bookPage(int start, int end) {
        this.start = start;
        this.end = end;
        this.pos = start;
    }
}

package com.velrono;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class UtilTest extends AppTest {

    @Test
    public void booksListKeepsCommasAndMovesReopenedBookFirst() {
        mBook first = book("1", "Война, мир и снова война", "Автор Один");
        util.addBooksList(prefs, first);
        util.addBooksList(prefs, book("2", "Другая", "Автор Два"));
        util.removeBooksList(prefs, first);
        util.addBooksList(prefs, first);

        ArrayList<mBook> books = util.readBooksList(prefs);
        assertEquals(2, books.size());
        assertEquals("1", books.get(0).book_id);
        assertEquals("Война, мир и снова война", books.get(0).name);
        assertEquals("Автор Один", books.get(0).author);
        assertEquals("2", books.get(1).book_id);
    }
}

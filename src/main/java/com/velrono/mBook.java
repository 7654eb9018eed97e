/*
 * Plain holder of a book's id, name, author, genre and description.
 */
package com.velrono;

public class mBook {
    String book_id, name, author, genre, desc;
}

/*
 * Checks that the launch intent opens MainActivity and that each menu button starts its screen. It
 * also checks that ticking the orientation box stores the flag and drops a book's saved page
 * layout.
 */
package com.velrono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    @Test
    public void menuOpensScreensAndSetsLandscapeReading() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        int[] buttons = {R.id.btnBooks, R.id.btnCatalog, R.id.btnSearch};
        Class<?>[] screens = {BooksActivity.class, CatalogActivity.class, SearchActivity.class};
        // buttons and screens are paired by index.
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        util.addBooksList(prefs, book("101", "Тихая пристань", "Анна Берестова"));
        // A saved layout is seeded for a listed book so that the reset has something to remove.
        prefs.edit().putString("KEY_BOOK_STATE_101", "0,40").commit();
        a.cbOrient.performClick();
        assertTrue(prefs.getBoolean(util.KEY_SET_ORIENT, false));
        assertFalse(prefs.contains("KEY_BOOK_STATE_101"));
    }
}

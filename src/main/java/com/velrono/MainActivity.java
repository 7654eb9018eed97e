/*
 * Start screen. Three buttons open the saved-books, catalogue and search screens. A checkbox keeps
 * the landscape-reading flag under util.KEY_SET_ORIENT in the default shared preferences. The
 * preferences are fetched before the checkbox is bound, because both its initial state and its
 * change listener use them.
 */
package com.velrono;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences mPreferences;
    CheckBox cbOrient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        findViewById(R.id.btnBooks).setOnClickListener(this);
        findViewById(R.id.btnCatalog).setOnClickListener(this);
        findViewById(R.id.btnSearch).setOnClickListener(this);

        cbOrient = findViewById(R.id.cbOrient);
        // The stored value is set before the listener is attached, so loading it neither writes
        // the preference again nor resets the pagination state.
        cbOrient.setChecked(mPreferences.getBoolean(util.KEY_SET_ORIENT, false));
        cbOrient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean(util.KEY_SET_ORIENT, isChecked);
                // commit writes synchronously, so the new flag is stored before the saved layouts
                // are dropped.
                editor.commit();
                // the saved page layouts no longer fit the screen
                util.resetPaginationState(mPreferences);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each id is checked on its own, and a click from any other view starts nothing.
        if (v.getId() == R.id.btnBooks) startActivity(new Intent(this, BooksActivity.class));
        if (v.getId() == R.id.btnCatalog) startActivity(new Intent(this, CatalogActivity.class));
        if (v.getId() == R.id.btnSearch) startActivity(new Intent(this, SearchActivity.class));
    }
}

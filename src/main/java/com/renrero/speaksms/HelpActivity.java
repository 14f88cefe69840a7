package com.renrero.speaksms;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Help screen: how to get and enter the speech service's API key, the whitelist and the settings.
 */
public class HelpActivity extends AppCompatActivity {


    /**
     * The Up arrow is shown only when there is a support action bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_help);
        setContentView(R.layout.activity_help);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // The Up arrow closes the screen, back to whichever one opened it.
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

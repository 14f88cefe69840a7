/*
 * Shows the about screen. It makes its links clickable and adds an up arrow that closes the
 * screen. Its button handlers either finish the screen or open store and chat links through view
 * intents, showing a long toast when no installed app can take the link.
 */
package com.renrero.speaksms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_about);
        setContentView(R.layout.activity_about);

        // The website text is expected to carry its own link markup from the layout; setting
        // LinkMovementMethod is what lets taps on it open the link.
        TextView html = (TextView) findViewById(R.id.textViewWebsite);
        html.setMovementMethod(LinkMovementMethod.getInstance());

        TextView feedback = (TextView) findViewById(R.id.email_text);
        // Html.fromHtml turns the anchor into a clickable span, but the span only responds to taps
        // once the movement method on the next line is set.
        feedback.setText(Html.fromHtml("<a href=\"mailto:support@vendor.example\">Email feedback to support</a>"));
        feedback.setMovementMethod(LinkMovementMethod.getInstance());

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the up-arrow case reports the item as handled; every other item
        // returns whatever the superclass returns.
        boolean ret = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Set up the {@link ActionBar}, if available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // only turned on when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Public with a single View argument so a layout onClick attribute can call it; the other
     * click handlers below follow the same shape.
     */
    public void onOKClicked(View view){
        finish();
    }

    public void onGooglePlayClicked(View view){
        Uri uri = Uri.parse("market://search?q=pub:Sample Studio");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException when no installed app handles market:
        // URIs, so the catch shows a toast instead of letting the screen crash.
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Google Play not installed", Toast.LENGTH_LONG).show();
        }
    }

    public void onAddReviewClicked(View view){
        Uri uri = Uri.parse("market://details?id=com.renrero.speaksms");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Google Play not installed", Toast.LENGTH_LONG).show();
        }
    }

    public void joinBBMClicked(View view) {
        final Uri BBM_PIN_URI = Uri.parse("bbmi://00000000");
        Intent launchBBM = new Intent(Intent.ACTION_VIEW, BBM_PIN_URI);
        try {
            startActivity(launchBBM);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "BBM not installed", Toast.LENGTH_LONG).show();
        }
    }
}

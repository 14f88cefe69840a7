/*
 * Checks the About and Help screens as reached from the main screen's menu: About's two text
 * links, its three buttons that start view intents, the toasts those buttons show when nothing can
 * handle the intent, and how each screen closes. Each test starts the main screen with a stored
 * key, then builds the activity that its menu item started.
 */
package com.renrero.speaksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** About and Help, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

    /**
     * App statics carry over between tests, so they are reset and a key is stored before the main
     * screen starts.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.setUp("KEY");
    }

    private static <T extends android.app.Activity> T openFromMenu(int item, Class<T> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        return Host.follow(main, type);
    }

    /**
     * Returns the URL of the first link span in the TextView, after checking that the view reacts
     * to taps on links.
     */
    private static String link(AboutActivity about, int id) {
        TextView text = (TextView) about.findViewById(id);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].getURL();
    }

    /**
     * Clicks the button and returns the data of the activity it started, which must be a view
     * intent; reading it takes that intent off the queue.
     */
    private static String opened(AboutActivity about, int button) {
        about.findViewById(button).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void aboutLinksStoreAndBbmButtonsOpenTheirIntentsAndOkCloses() {
        AboutActivity about = openFromMenu(R.id.action_about, AboutActivity.class);
        assertEquals("https://vendor.example/", link(about, R.id.textViewWebsite));
        assertEquals("mailto:support@vendor.example", link(about, R.id.email_text));
        assertEquals("market://search?q=pub:Sample Studio", opened(about, R.id.button_google_play));
        assertEquals("market://details?id=com.renrero.speaksms", opened(about, R.id.button_review));
        assertEquals("bbmi://00000000", opened(about, R.id.button_bbm));
        about.findViewById(R.id.button_ok).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void storeAndBbmButtonsToastWhenNothingOpensThem() {
        AboutActivity about = openFromMenu(R.id.action_about, AboutActivity.class);
        // From here on, startActivity fails when no installed activity resolves the intent, which
        // sends the buttons into their toast branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        about.findViewById(R.id.button_review).performClick();
        assertEquals("Google Play not installed", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.button_bbm).performClick();
        assertEquals("BBM not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpTellsHowToUseTheAppAndUpCloses() {
        HelpActivity help = openFromMenu(R.id.action_help, HelpActivity.class);
        assertEquals("Help", help.getTitle().toString());
        String text = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        for (String topic : new String[]{"API key", "Settings", "whitelist", "add button"}) {
            assertTrue(topic, text.contains(topic));
        }
        // Clicking home stands for the Up arrow, and HelpActivity answers it by finishing.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}

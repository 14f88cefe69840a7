/*
 * Launches the activity the manifest marks as launcher, against a local SpeechServer. It prints
 * what the main screen shows: the toolbar title, the whitelist rows, the footer buttons when
 * visible, and any open SweetAlertDialog. It asserts nothing, so it passes whenever startup does
 * not throw.
 */
package com.renrero.speaksms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import cn.pedant.SweetAlert.SweetAlertDialog;
import speechservice.SpeechServer;

/**
 * Starts the app on its host here, Robolectric, and prints the main screen:
 * mvn -q test -Dtest=StartApp (-Dapikey=K sets the key that the speech service stand-in accepts).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String apiKey = System.getProperty("apikey", "local-key");
        SpeechServer speech = new SpeechServer(apiKey);
        app_defines.s_speech_url = speech.url();
        // Every media source is reported as 1000 ms long with no preparation delay, so the shadow
        // MediaPlayer can prepare whatever source the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        System.out.println("Speech service stand-in at " + speech.url() + ", API key " + apiKey);

        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name is read from the launch intent, so the test follows whichever activity
        // the manifest names.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work that create, start and resume posted, such as loading the list.
        shadowOf(getMainLooper()).idle();

        System.out.println("== " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle() + " ==");
        ListView list = (ListView) main.findViewById(R.id.list_view);
        ListAdapter senders = list.getAdapter();
        System.out.println(senders.getCount() + " sender(s) in the whitelist");
        for (int i = 0; i < senders.getCount(); i++) {
            View row = senders.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.label_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.label_phone)).getText());
        }
        // isShown is true only when the footer and all its ancestors are visible.
        if (main.findViewById(R.id.layout_footer).isShown()) {
            System.out.println("Footer: [" + ((Button) main.findViewById(R.id.button_trial)).getText()
                    + "] [" + ((Button) main.findViewById(R.id.button_upgrade)).getText() + "]");
        }
        // May be null or a plain Dialog; instanceof rules out both before the cast.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof SweetAlertDialog && dialog.isShowing()) {
            SweetAlertDialog alert = (SweetAlertDialog) dialog;
            System.out.println("Dialog: " + alert.getTitleText() + " - " + alert.getContentText());
        }
        speech.stop();
    }
}

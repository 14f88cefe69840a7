/*
 * Tests the Settings screen opened from the main screen's menu. It shows stored values and saves
 * them on Up, toggles rows, sets days, times and volume, and refuses an empty key. Its Test button
 * fetches speech from a local server and plays it. Each test resets app state and starts a
 * SpeechServer that accepts the key KEY and records the texts it is asked to speak; the app's
 * speech URL points at it, and it is stopped after each test.
 */
package com.renrero.speaksms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import cn.pedant.SweetAlert.SweetAlertDialog;
import speechservice.SpeechServer;

/** Settings, opened from the main screen's menu, and its Test button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SpeechServer speech;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        speech = new SpeechServer("KEY");
        app_defines.s_speech_url = speech.url();
    }

    @After
    public void tearDown() {
        speech.stop();
    }

    /**
     * Host.setUp saves the statics first, so values set before this call are what Settings loads.
     */
    private SettingsActivity open(String apiKey) {
        folder = Host.setUp(apiKey);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Host.follow(main, SettingsActivity.class);
    }

    private static boolean checked(SettingsActivity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void showsTheStoredValuesAndUpSavesThemAll() throws Exception {
        app_defines.i_audio_format = 5;
        app_defines.i_speech_speed = 3;
        app_defines.i_volume = 40;
        app_defines.b_speak_whitelist = true;
        app_defines.b_mon = false;
        app_defines.s_start_time = "22:30";
        SettingsActivity settings = open("KEY");

        // Row 5 of the audio formats and row 3 of the speeds are the entries checked here; 22:30
        // shows on a 12-hour clock as 10:30 PM.
        assertEquals("11khz_8bit_stereo",
                ((Spinner) settings.findViewById(R.id.spinner_audio_format)).getSelectedItem());
        assertEquals("Fast", ((Spinner) settings.findViewById(R.id.spinner_speech_speed)).getSelectedItem());
        assertEquals("KEY", ((EditText) settings.findViewById(R.id.edittext_apikey)).getText().toString());
        assertEquals("40%", ((TextView) settings.findViewById(R.id.level_txt)).getText().toString());
        assertEquals("10:30 PM", ((TextView) settings.findViewById(R.id.tv_starttime)).getText().toString());
        assertTrue(checked(settings, R.id.cbox_speak_whitelist));
        assertFalse(checked(settings, R.id.cbox_monday));
        SweetAlertDialog notice = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Language is defaulted to English in the trial version.", notice.getContentText());

        ((Spinner) settings.findViewById(R.id.spinner_language)).setSelection(13);
        ((EditText) settings.findViewById(R.id.edittext_apikey)).setText("NEWKEY");
        ((CheckBox) settings.findViewById(R.id.cbox_monday)).setChecked(true);
        shadowOf(settings).clickMenuItem(android.R.id.home);

        assertTrue(settings.isFinishing());
        // Resetting before loading means each value below comes from the saved record.
        Host.reset();
        assertTrue(app_defines.get_pref_record(false, RuntimeEnvironment.getApplication()));
        assertEquals("NEWKEY", app_defines.s_api_key);
        assertEquals(5, app_defines.i_audio_format);
        assertEquals(3, app_defines.i_speech_speed);
        assertEquals(40, app_defines.i_volume);
        assertEquals("22:30", app_defines.s_start_time);
        assertTrue(app_defines.b_speak_whitelist && app_defines.b_mon);
        // the trial version saves language row 7 whatever was chosen
        assertEquals(7, app_defines.i_speech_language);
        // Saving also writes the key to apikey.txt, followed by CRLF.
        assertEquals("NEWKEY\r\n", Host.read(new File(folder, "apikey.txt")));
    }

    @Test
    public void controlsHideTheirRowsAndSetDaysTimesAndVolume() {
        SettingsActivity settings = open("KEY");
        View rest = settings.findViewById(R.id.rlayout_submain);
        // Each click on the enable checkbox hides or shows the rest of the form.
        settings.findViewById(R.id.cbox_enable).performClick();
        assertEquals(View.GONE, rest.getVisibility());
        settings.findViewById(R.id.cbox_enable).performClick();
        assertEquals(View.VISIBLE, rest.getVisibility());

        ((CheckBox) settings.findViewById(R.id.cbox_sat)).setChecked(false);
        // The all checkbox checks every day, including Saturday, which was just cleared.
        settings.findViewById(R.id.cbox_all).performClick();
        for (int day : new int[]{R.id.cbox_monday, R.id.cbox_tues, R.id.cbox_wed, R.id.cbox_thr,
                R.id.cbox_fri, R.id.cbox_sat, R.id.cbox_sun}) {
            assertTrue(checked(settings, day));
        }

        settings.findViewById(R.id.cbox_activate_time).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.lb_start_time).getVisibility());
        settings.findViewById(R.id.cbox_activate_time).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.lb_start_time).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.lb_end_time).getVisibility());

        // The picker saves zero-padded 24-hour strings, while the label shows an unpadded hour
        // with AM or PM, so 0:30 shows as 0:30 AM.
        setTime(settings, R.id.button_start_time, 7, 5);
        setTime(settings, R.id.button_end_time, 0, 30);
        assertEquals("7:05 AM", ((TextView) settings.findViewById(R.id.tv_starttime)).getText().toString());
        assertEquals("0:30 AM", ((TextView) settings.findViewById(R.id.tv_endtime)).getText().toString());
        assertEquals("07:05", app_defines.s_start_time);
        assertEquals("00:30", app_defines.s_end_time);

        ((SeekBar) settings.findViewById(R.id.level_seek)).setProgress(70);
        assertEquals("70%", ((TextView) settings.findViewById(R.id.level_txt)).getText().toString());
    }

    private static void setTime(SettingsActivity settings, int button, int hour, int minute) {
        settings.findViewById(button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that pending work from the dialog runs before the caller checks
        // the labels.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void emptyApiKeyShowsAToastAndStays() {
        SettingsActivity settings = open("KEY");
        ((EditText) settings.findViewById(R.id.edittext_apikey)).setText("");
        // Back is sent as a key event to onKeyDown, the path that checks the key field.
        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Please enter your API key.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void withNoStoredKeyTheKeyFileIsReadAndHelpOpens() throws Exception {
        folder = Host.setUp("");
        Host.write(new File(folder, "apikey.txt"), "FILEKEY\r\n");
        // With an empty stored key, the screen reads the key from apikey.txt without its line
        // ending and then starts Help, which follow checks.
        SettingsActivity settings = open("");
        assertEquals("FILEKEY", ((EditText) settings.findViewById(R.id.edittext_apikey)).getText().toString());
        Host.follow(settings, HelpActivity.class);
    }

    @Test
    public void fullVersionKeepsTheChosenLanguage() {
        // the stand-in store answers unpaid at the main screen's start, so open Settings directly
        app_defines.b_full_version = true;
        Host.setUp("KEY");
        // Built with no intent, straight from the statics that Host.setUp saved.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((Spinner) settings.findViewById(R.id.spinner_language)).setSelection(13);
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // Row 13 maps to fr-fr in g_speech_lang, and the full version saves it as chosen.
        assertEquals("fr-fr", app_defines.g_speech_lang[app_defines.i_speech_language]);
    }

    @Test
    public void testButtonSpeaksTheTestMessageAtTheSetVolume() throws Exception {
        app_defines.i_volume = 50;
        SettingsActivity settings = open("KEY");
        AudioManager audio = settings.getSystemService(AudioManager.class);
        // The stream volume starts at 2, so both the change during playback and its restore can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);

        settings.findViewById(R.id.button_test).performClick();
        Host.finishBackgroundWork();
        // The trial version puts its own sentence before the message, and the server records
        // exactly one request.
        assertEquals(Collections.singletonList("This is a trial version. You have a new message from "
                + "5551234567.  This is a test message from Speak SMS."), speech.texts());
        // The bytes the player was given begin with a RIFF header.
        assertEquals("RIFF", new String(Host.played.get(0), 0, 4));
        // An i_volume of 50 sets the music stream to half its maximum while the test message
        // plays.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The provider gives every source 1000 ms, so after one simulated second playback has
        // completed, the old volume of 2 is back and the file has been deleted.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(new File(folder, "test.mp3").exists());
    }

    @Test
    public void whileSpeechIsBusyTheTestMessageIsQueued() throws Exception {
        SettingsActivity settings = open("KEY");
        // Marks speech as busy, so the Test message goes to the queue instead of the server.
        app_defines.is_getting_speech(true, true, settings);
        settings.findViewById(R.id.button_test).performClick();
        Host.finishBackgroundWork();
        // The queued record is stored under message_1, with its fields separated by :xzy:.
        assertEquals("8885551234:xzy:this is a queued message.",
                PreferenceManager.getDefaultSharedPreferences(settings).getString("message_1", ""));
        assertTrue(speech.texts().isEmpty());
    }

    @Test
    public void aRefusedKeyPlaysNothingAndTheNextTestSpeaks() throws Exception {
        SettingsActivity settings = open("WRONG");
        // The server refuses WRONG, so nothing is spoken or played and a toast asks the user to
        // check the key.
        settings.findViewById(R.id.button_test).performClick();
        Host.finishBackgroundWork();
        assertTrue(speech.texts().isEmpty());
        assertTrue(Host.played.isEmpty());
        assertEquals("Error with the request.  Make sure the API Key is entered correctly.",
                ShadowToast.getTextOfLatestToast());

        ((EditText) settings.findViewById(R.id.edittext_apikey)).setText("KEY");
        // With KEY in the field, the next press plays one file, so the refusal did not leave
        // speech marked busy, which would have queued the message as in the test above.
        settings.findViewById(R.id.button_test).performClick();
        Host.finishBackgroundWork();
        assertEquals(1, Host.played.size());
    }
}

/*
 * Test helper that plays the device's part around the app: it resets the app's static settings,
 * creates the app folder with a saved preference record, reads and writes files, fakes contacts
 * and incoming SMS intents, and records the audio the app plays. Tests call reset first, then
 * setUp, then start activities. follow builds the next screen from the intent the last one
 * started, and finishBackgroundWork drains the AsyncTask queue before the main thread catches up.
 */
package com.renrero.speaksms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The host's part for the tests: app state reset, files, media info, contacts, SMS intents. */
class Host {

    /** What the first start asks for, in its order. */
    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET};

    /** The bytes of every file the app handed to a MediaPlayer, in order. */
    static final List<byte[]> played = new ArrayList<>();

    /** app_defines keeps its values in statics, which outlive one test: start each test afresh. */
    static void reset() {
        // These are the values every test starts from; a test that needs others sets them after
        // this call.
        app_defines.s_app_folder_path = "";
        app_defines.i_speech_language = 10;
        app_defines.i_audio_format = 23;
        app_defines.i_speech_speed = 2;
        app_defines.i_volume = 100;
        app_defines.s_api_key = "";
        app_defines.s_start_time = "9:00";
        app_defines.s_end_time = "16:00";
        app_defines.s_default_mp3 = "";
        app_defines.b_speak_whitelist = false;
        app_defines.b_speak_on_normal_mode = false;
        app_defines.b_enable_speaksms = true;
        app_defines.b_speak_if_known = false;
        app_defines.b_mon = app_defines.b_tue = app_defines.b_wed = app_defines.b_thu = true;
        app_defines.b_fri = app_defines.b_sat = app_defines.b_sun = true;
        app_defines.b_activate_247 = true;
        app_defines.b_full_version = false;
        played.clear();
        // The provider is asked about each data source a MediaPlayer is given. It copies the bytes
        // of test.mp3 at that moment, so tests can check them even after the app deletes the file.
        // It gives every source a 1000 ms length and no preparation delay, so playback completes
        // one simulated second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Built on each call so it follows the folder that setUp sets after reset.
            String speech = app_defines.s_app_folder_path + "/test.mp3";
            if (source.equals(DataSource.toDataSource(speech))) {
                try {
                    played.add(Files.readAllBytes(Paths.get(speech)));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Makes the app folder that the first start makes, stores the settings with it and the given key. */
    static File setUp(String apiKey) {
        File folder = new File(Environment.getExternalStorageDirectory(), "SpeakSMS");
        folder.mkdirs();
        app_defines.s_app_folder_path = folder.getPath();
        app_defines.s_api_key = apiKey;
        // true saves the current statics as the preference record, so screens started afterwards
        // load these values.
        app_defines.get_pref_record(true, RuntimeEnvironment.getApplication());
        return folder;
    }

    static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Builds the activity that the given one started last, from the intent it started it with. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Checks the started component's class, then builds the activity from that same intent so
        // its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Lets queued AsyncTasks finish in the background, then runs what they posted to the main thread. */
    static void finishBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this latch opens only after
        // every task queued before it has finished; the wait gives up after 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(60, TimeUnit.SECONDS);
        // Runs the callbacks, such as onPostExecute, that the finished tasks posted to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A contacts provider that knows the given numbers. */
    static void contacts(String... numberAndName) {
        Contacts.names.clear();
        // Arguments come in number, name pairs; an odd count throws at the last number.
        for (int i = 0; i < numberAndName.length; i += 2) {
            Contacts.names.put(numberAndName[i], numberAndName[i + 1]);
        }
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public static class Contacts extends ContentProvider {
        static final Map<String, String> names = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The number comes from the first selection argument when there is one, otherwise from
            // the URI's last path segment.
            String number = args != null ? args[0] : uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(projection);
            if (names.containsKey(number)) {
                // The row holds two values, the name and then 1, so the caller's projection must
                // list exactly two columns with the name first.
                cursor.addRow(new Object[]{names.get(number), 1});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** An SMS_RECEIVED intent with one GSM SMS-DELIVER PDU (UCS-2 text) for each part. */
    static Intent sms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            byte[] body = parts[p].getBytes(StandardCharsets.UTF_16BE);
            String digits = from.replace("+", "");
            // Four header octets, the address digits packed two per octet, ten octets for protocol
            // id, coding, timestamp and length, then the text: from +123 with the text Hi this
            // gives 4 + 2 + 10 + 4 = 20 bytes.
            byte[] pdu = new byte[4 + (digits.length() + 1) / 2 + 10 + body.length];
            int i = 0;
            pdu[i++] = 0x00; // no service centre address
            pdu[i++] = 0x04; // SMS-DELIVER
            // The address length counts digits, not octets.
            pdu[i++] = (byte) digits.length();
            pdu[i++] = (byte) (from.startsWith("+") ? 0x91 : 0x81);
            // Digits go two per octet, low nibble first, and F pads an odd count: 12345 becomes
            // 0x21, 0x43, 0xF5.
            for (int d = 0; d < digits.length(); d += 2) {
                int low = digits.charAt(d) - '0';
                int high = d + 1 < digits.length() ? digits.charAt(d + 1) - '0' : 0xF;
                pdu[i++] = (byte) (high << 4 | low);
            }
            pdu[i++] = 0x00; // protocol id
            pdu[i++] = 0x08; // UCS-2
            byte[] time = {0x62, 0x21, 0x21, 0x21, 0x43, 0x65, 0x00};
            System.arraycopy(time, 0, pdu, i, time.length);
            i += time.length;
            // For UCS-2 the length counts bytes, two per character, and it must fit in one octet.
            pdu[i++] = (byte) body.length;
            System.arraycopy(body, 0, pdu, i, body.length);
            pdus[p] = pdu;
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }
}

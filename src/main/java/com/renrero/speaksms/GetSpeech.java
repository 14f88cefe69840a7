/*
 * Reads an incoming text message aloud. The constructor checks the ringer against the saved
 * preferences, then get_speech looks up the sender's contact name and starts a background task.
 * That task builds a text-to-speech request URL and downloads the audio into the app folder. Back
 * on the main thread, the task raises the music stream to the configured volume and plays the
 * file; the completion listener then deletes it. done_speech ends both the played and the failed
 * paths: it clears the busy flag kept in app_defines, releases the player and restores the saved
 * volume.
 */
package com.renrero.speaksms;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetSpeech {

    MediaPlayer myMediaPlayer = null;
    String mySpeech_file = "";
    String g_sender_name = "";
    String g_phone = "";
    String g_message = "";
    boolean b_show_ui = false;

    /**
     * The value -1 means no volume is saved yet. onPostExecute stores the music stream level here
     * before raising it, and done_speech puts that level back and resets this to -1.
     */
    int currentVolume = -1;

    Context g_context;


    public GetSpeech(
            Context context,
            int contact_id,
            String phone,
            String message,
            boolean show_ui) {

        g_context = context;

        b_show_ui = show_ui;

        // Loads the stored settings into the app_defines statics before b_speak_on_normal_mode is
        // read here and the language, format, speed and volume indices are read later.
        app_defines.get_pref_record(false, context);

        //check if ringer is silent or vibrate
        if ( app_defines.b_speak_on_normal_mode ) {

            AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (myAudioManager != null) {
                // When speaking only in normal mode is set, a silent or vibrate ringer ends the
                // constructor early: no player is created and the busy flag is never set.
                if (myAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    app_defines.write_log("in GetSpeech() ringer is silent or vibrate.");
                    return;
                }
            }
        }

        app_defines.write_log("in GetSpeech(). Setting flag busy");

        g_message = message;           //the message to read
        g_phone = phone;     //the sender's phone number

        myMediaPlayer = new MediaPlayer();

        if (myMediaPlayer != null) {

            // Runs after playback ends. It clears the busy flag, resets the player and deletes the
            // downloaded file before done_speech releases the player and restores the volume.
            myMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    app_defines.is_getting_speech(true, false, g_context);
                    mp.stop();
                    mp.reset();

                    //delete the file
                    File f = new File(mySpeech_file);
                    if (f.exists()) f.delete();

                    done_speech();
                }

            });

            get_speech();
        } else {
            app_defines.write_log("in GetSpeech(). Can't create mediaPlayer");
        }

    }

    private void get_speech( ) {

        // Marks speech as busy before the lookup and download. Both the played and the failed
        // paths clear it again with is_getting_speech(true, false, ...).
        app_defines.is_getting_speech(true,true,g_context );

        // The number is passed through stripNonDigits before the contact lookup, and that same
        // form is what gets spoken when no contact matches.
        g_phone = app_defines.stripNonDigits( g_phone );

        g_sender_name = getContactName(g_context, g_phone);
        if ( g_sender_name.isEmpty() ) {
            g_sender_name = g_phone;
        }

        // doInBackground ignores its arguments, so the empty string only satisfies the varargs
        // signature.
        new get_speech_AsyncTask().execute("");

    }

    private class get_speech_AsyncTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... urls) {

            app_defines.write_log( "in doInBackground()" );

            // i_speech_speed indexes these five rate values. For example, index 2 sends r=0 and
            // index 4 sends r=5; an index outside 0..4 throws ArrayIndexOutOfBoundsException,
            // which is not caught here.
            int[] lspeed = new int[] {-5,-2,0,2,5};

            //build the url
            String key = app_defines.s_api_key;


            String message = "";
            // The trial notice is put in front of the message only when b_full_version is false.
            if ( app_defines.b_full_version == false ) {
                message = "This is a trial version. You have a new message from " + g_sender_name + ".  " + g_message;
            } else {
                message = "You have a new message from " + g_sender_name + ".  " + g_message;
            }
            // Uri.encode escapes the message text itself. The language and audio format values
            // come from app_defines arrays indexed by the saved settings.
            String url = app_defines.s_speech_url + "?key=" + key +
                    "&src=" + Uri.encode(message) +
                    "&hl=" + app_defines.g_speech_lang[app_defines.i_speech_language] +
                    "&f=" + app_defines._audio_format[app_defines.i_audio_format] +
                    "&r=" + lspeed[app_defines.i_speech_speed];

            // These replacements act on the whole URL, covering spaces or line breaks in the parts
            // that Uri.encode did not touch.
            url = url.replaceAll( " ", "%20" );
            url = url.replaceAll( "\n", "%20" );
            url = url.replaceAll( "\r", "%20" );

            // The audio always goes to one fixed file name in the app folder. Any earlier copy is
            // deleted first, so each run starts with no file there.
            mySpeech_file = app_defines.s_app_folder_path + "/test.mp3";
            File f = new File(mySpeech_file);
            if (f.exists()) f.delete();

            try {

                //download the file
                if (downloadFile(url, mySpeech_file)) return "ok";

                app_defines.write_log( "in doInBackground() download err " + mySpeech_file );

            } catch (Exception e) {
                app_defines.write_log( "in doInBackground() ERR: " + e.getMessage() );
            }

            return "err";

        }

        @Override
        protected void onPostExecute(String result) {

            app_defines.write_log( "in onPostExecute() result=" + result );

            // Any result other than "ok" skips playback and goes straight to done_speech.
            if ( result.equals( "ok") ) {

                try {

                    app_defines.write_log( "in onPostExecute() Speaking" );

                    // i_volume is a percentage. For example, 60 gives vol 0.6, and with a stream
                    // maximum of 15 the stream is set to (int)(15 * 0.6) = 9.
                    float vol = app_defines.i_volume / (float)100;

                    AudioManager audio = (AudioManager) g_context.getSystemService( Context.AUDIO_SERVICE );
                    // The user's level is saved only while none is held, since done_speech resets
                    // currentVolume to -1 after restoring it.
                    if ( currentVolume == -1 ) {
                        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int speechVolume = (int) (maxVolume * vol);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, speechVolume, 0);

                    //speak
                    myMediaPlayer.reset();
                    // The player was reset just before this, which is what allows setDataSource
                    // here. prepare then runs synchronously on the main thread before start.
                    myMediaPlayer.setDataSource(mySpeech_file);
                    myMediaPlayer.setVolume(vol, vol);
                    myMediaPlayer.prepare();
                    myMediaPlayer.start();

                    // Leaves without calling done_speech, because the completion listener finishes
                    // the cycle once playback ends.
                    return;

                } catch (Exception e) {
                    // If playback fails, the busy flag is cleared and, when UI is allowed, a toast
                    // is shown; done_speech below then releases the player and restores the
                    // volume.
                    app_defines.is_getting_speech(true, false, g_context);

                    if ( b_show_ui ) {
                        Toast.makeText(g_context, "Error with the request.  Make sure the API Key is entered correctly.", Toast.LENGTH_SHORT).show();
                    }

                    app_defines.write_log("in onPostExecute() Err: " + e.getMessage() );
                }

            }

            done_speech();

        }

    }

    /**
     * Copies the response body to outfilename in 4096-byte chunks. Returns true only for HTTP 200;
     * any other status or an IOException leaves it false.
     */
    public boolean downloadFile(String fileURL, String outfilename) {

        app_defines.write_log( "in downloadFile()" );

        boolean ok = false;

        try {

            URL url = new URL(fileURL);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // getResponseCode sends the request and blocks until the reply arrives, so this must
            // run off the main thread, as it does from doInBackground.
            int responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            if (responseCode == HttpURLConnection.HTTP_OK) {

                final int BUFFER_SIZE = 4096;
                InputStream inputStream = httpConn.getInputStream();
                FileOutputStream outputStream = new FileOutputStream( outfilename );
                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.close();
                inputStream.close();

                ok = true;

            } else {

                app_defines.write_log( "in downloadFile() Error code: " + responseCode );

                // This runs on the background thread via doInBackground, so the toast is posted to
                // the main looper.
                if ( b_show_ui ) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(g_context, "Error with the request.  Make sure the API Key is entered correctly.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

            httpConn.disconnect();

        } catch (IOException e) {

            app_defines.write_log( "in downloadFile() ERR: " + e.getMessage() );

        }


        app_defines.write_log( "in downloadFile() done" );

        return ok;

    }

    /**
     * Looks up the number through PhoneLookup's filter URI and returns the first match's display
     * name. It returns an empty string when nothing matches or the query returns null.
     */
    private String getContactName(Context context, String phoneNumber) {
        String name="";

        String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts._ID};

        Uri contact_lookup_uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
        Uri contactUri = Uri.withAppendedPath(contact_lookup_uri,
                Uri.encode(phoneNumber));

        Cursor cursor = context.getContentResolver().query(contactUri, projection,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
        }
        return name;
    }


    /**
     * currentVolume is reset to -1 so a later run saves the volume afresh, and speech is no longer
     * busy, also after a failed download.
     */
    void done_speech() {

        app_defines.write_log( "in done_speech()" );
        app_defines.is_getting_speech(true, false, g_context);

        // Once released, this instance's player cannot be used again, so each message needs a new
        // GetSpeech.
        if ( myMediaPlayer != null ) myMediaPlayer.release();

        if ( currentVolume != -1 ) {
            AudioManager audio = (AudioManager) g_context.getSystemService(Context.AUDIO_SERVICE);
            // Puts back the level saved before playback, so the music stream returns to where the
            // user left it.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        currentVolume = -1;

    }


}

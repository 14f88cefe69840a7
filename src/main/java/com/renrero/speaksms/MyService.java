/*
 * Speaks queued text messages aloud, one at a time. GetSpeech reads the first line of sms.txt, or
 * takes a phone and message passed to it, and read_sms applies the whitelist and the time-window
 * check. get_speech looks up the sender's contact name, then a background task fetches spoken
 * audio for the message into test.mp3, and onPostExecute plays it at the configured volume. When
 * playback completes, done_speech drops that line from sms.txt and repeats the cycle for the next
 * line; otherwise stop_service restores the saved music volume, cleans up and stops the service.
 * The methods share the g_ fields, the player, the speech-file path and the saved volume, and
 * shaking the phone during playback ends the whole run.
 */
package com.renrero.speaksms;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MyService extends Service  implements AccelerometerListener
{

    /**
     * Set in onStartCommand; the completion listener, the Toasts and the AudioManager calls all
     * use it, so it must be set before GetSpeech runs.
     */
    Context g_context;
    /**
     * Holds the latest download task, so onPostExecute can check whether it was cancelled and
     * stop_service can cancel it.
     */
    AsyncTask g_download_task;
    public static final String inputFormat = "HH:mm";
    /**
     * Parses "HH:mm" strings into Dates that carry only a time of day, so the current time and the
     * window bounds in is_date_good share the same base date and can be compared.
     */
    SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);

    /**
     * A new player is created in each GetSpeech call and reused for every queued message through
     * reset() until stop_service releases it.
     */
    MediaPlayer myMediaPlayer = null;
    String mySpeech_file = "";

    String g_sender_name = "";
    String g_phone = "";
    String g_message = "";
    /**
     * Toasts are shown only when this is true; onStartCommand passes false.
     */
    boolean b_show_ui = false;
    /**
     * True from the start of playback until completion or stop_service; onShake stops the run only
     * while this is true.
     */
    boolean b_is_speaking = false;
    /**
     * -1 means no level is saved yet; the first playback stores the user's music volume here, and
     * done_speech and stop_service put it back.
     */
    int currentVolume = -1;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Stored before GetSpeech because the completion listener and the task read g_context
        // rather than a parameter.
        g_context = this;

        app_defines.get_pref_record(false,this);
        app_defines.write_log("Service started:");

        // An empty phone and message make GetSpeech take its input from the first line of sms.txt.
        GetSpeech(this,0,"","",false);
        // START_STICKY asks the system to recreate the service if it is killed while still
        // started.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        app_defines.write_log("Service stopped:");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * With both phone and message empty, the input comes from sms.txt; otherwise the given values
     * are used directly and no whitelist or time check runs. When ringer mode must be normal and
     * is not, it returns without calling done_speech.
     */
    public void GetSpeech(Context context, int type, String phone, String message, boolean show_ui )
    {

        b_show_ui = show_ui;

        if ( app_defines.b_speak_on_normal_mode ) {
            AudioManager myAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if ( myAudioManager != null ) {
                if ( myAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ) {
                    app_defines.write_log("in GetSpeech() ringer is silent or vibrate." );
                    return;
                }
            }
        }

        app_defines.write_log("in GetSpeech()." );

        if ( message.isEmpty() && phone.isEmpty()) {
            // A rejected first line still goes through done_speech, which removes it and moves on
            // to any later lines.
            if ( !read_sms() ) {
                done_speech();
                return;
            }
        } else {
            g_message = message;
            g_phone = phone;
        }

        // The listener is stopped in stop_service only if AccelerometerManager reports it is
        // listening.
        if (AccelerometerManager.isSupported(this)) {

            //Start Accelerometer Listening
            app_defines.write_log("Accelerometer started." );
            AccelerometerManager.startListening(this);
        }

        myMediaPlayer = new MediaPlayer();

        if ( myMediaPlayer != null ) {
            // After playback ends, the player is stopped and reset so onPostExecute can give it a
            // new data source, and then done_speech advances the queue.
            myMediaPlayer.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            app_defines.is_getting_speech( true,false,g_context);
                            b_is_speaking = false;
                            mp.stop();
                            mp.reset();

                            done_speech();
                        }

                    });

            get_speech();
        } else {
            app_defines.write_log("in GetSpeech(). Can't create mediaPlayer" );
        }


        return;
    }

    /**
     * Only the first line is read, in the form "phone:z:message"; for example "123:z:Hi there"
     * gives phone "123" and message "Hi there". The split must give exactly two parts, so a line
     * with no ":z:" or a second ":z:" is rejected. g_phone and g_message are set even when the
     * result is false, and any exception yields false.
     */
    private boolean read_sms() {

        app_defines.write_log("in read_sms()" );
        String file = app_defines.s_app_folder_path + "/sms.txt";
        InputStream instream = null;
        File infile = new File(file);
        boolean exists = infile.exists();

        try {
            if (exists) {
                instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));
                String line = in.readLine();
                in.close();

                // An empty or missing first line means nothing to speak.
                if ( line != null && !line.isEmpty() ) {
                    String[] items = line.split(":z:");
                    if (items.length == 2) {

                        g_message = items[1];
                        g_phone = items[0];

                        boolean speak = false;
                        // check whitelist
                        if ( !app_defines.b_speak_whitelist ) {
                            speak = true;
                        } else {
                            app_defines.write_log("read_sms() Checking if sender is in the whitelist" );
                            if ( app_defines.is_whitelist(g_phone) ) {
                                app_defines.write_log("read_sms() sender is in whitelist" );
                                speak = true;
                            } else {
                                app_defines.write_log("onReceive SMS: sender is NOT in whitelist" );
                            }
                        }

                        // The time window is checked only after the whitelist has passed.
                        if ( speak ) {
                            speak = is_date_good();
                        }

                        return speak;
                    }

                }

            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * If b_speak_if_known is set and no contact is found, the message is skipped through
     * done_speech; otherwise an unknown sender is announced by number.
     */
    private void get_speech() {

        app_defines.is_getting_speech( true, true,g_context);
        g_phone = app_defines.stripNonDigits(g_phone);

        // The contact lookup matches Phone.NUMBER exactly against the stripped number, so a
        // contact stored with different formatting will not match.
        g_sender_name = getContactName(g_context,g_phone);
        if ( app_defines.b_speak_if_known && g_sender_name.isEmpty() ) {
            app_defines.write_log("get_speech(): sender is NOT in Contacts." );
            done_speech();
        } else {
            if ( g_sender_name.isEmpty() ) {
                g_sender_name = g_phone;
            }
            // The download runs off the main thread, and onPostExecute handles the result back on
            // the main thread.
            g_download_task = new get_speech_AsyncTask().execute("");
        }
    }

    /**
     * Copies the response body to outfilename in 4096-byte chunks and returns true only for HTTP
     * 200 with a complete copy; any other code or an IOException returns false.
     */
    public boolean downloadFile(String fileURL, String outfilename) {

        app_defines.write_log("in downloadFile()" );
        boolean ok = false;
        HttpURLConnection httpConn = null;

        try {
            URL url = new URL(fileURL);
            httpConn = (HttpURLConnection) url.openConnection();
            int responseCode = httpConn.getResponseCode();

            // always check HTTP response code first
            final int BUFFER_SIZE = 4096;

            if (responseCode == HttpURLConnection.HTTP_OK) {

                // opens input stream from the HTTP connection
                InputStream inputStream = httpConn.getInputStream();

                // opens an output stream to save into file
                FileOutputStream outputStream = new FileOutputStream(outfilename);

                int bytesRead = -1;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.close();
                inputStream.close();

                ok = true;

            } else {
                // The regex masks the key's value up to the next '&', so "key=abc&src=x" is logged
                // as "key=***&src=x".
                app_defines.write_log("in downloadFile() Error code: "+responseCode + "\r\n"+fileURL.replaceAll("key=[^&]*","key=***"));
                if ( b_show_ui ) {
                    Toast.makeText(g_context,"Error with the request.  Make sure the API Key is entered correctly.",Toast.LENGTH_SHORT).show();
                }
            }

            httpConn.disconnect();

        } catch (IOException e) {
            app_defines.write_log("in downloadFile() ERR: "+e.getMessage()+ "\r\n"+fileURL.replaceAll("key=[^&]*","key=***"));
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

        app_defines.write_log("in downloadFile() done" );
        return ok;
    }

    /**
     * Builds the speech request from the shared sender and message fields and downloads the audio;
     * onPostExecute either starts playback or ends this message through done_speech.
     */
    private class get_speech_AsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            app_defines.write_log("in doInBackground()" );

            // i_speech_speed must be 0 to 4; it selects a rate from -5 to 5, with index 2 giving
            // 0.
            final int [] lspeed = {-5,-2,0,2,5};
            String key = app_defines.s_api_key;
            String message = "";
            if ( !app_defines.b_full_version ) {
                message = "This is a trial version.  You have a new message from "+g_sender_name+". "+g_message;
            } else {
                message = "You have a new message from "+g_sender_name+". "+g_message;
            }

            // For language indexes 6 to 10, '#' is spelled out as " number " before encoding.
            if ( app_defines.i_speech_language > 5 && app_defines.i_speech_language < 11 ) {
                message = message.replaceAll("#"," number ");
            }
            String url = app_defines.s_speech_url+"?key="+encode_param(key)+"&src="+encode_param(message)+"&hl="+ app_defines.g_speech_lang[app_defines.i_speech_language]+
                    "&f="+ app_defines._audio_format[app_defines.i_audio_format]+"&r="+lspeed[app_defines.i_speech_speed];

            // Key and text are already encoded by encode_param, so this only affects spaces or
            // line breaks coming from the base URL, language or format values.
            url = url.replaceAll(" ","%20").replaceAll("\n","%20").replaceAll("\r","%20");

            app_defines.write_log("in doInBackground() URL "+url.replaceAll("key=[^&]*","key=***"));

            // Each message reuses the same file, and any old copy is deleted first so audio from
            // an earlier message is not left behind.
            mySpeech_file = app_defines.s_app_folder_path +"/test.mp3";
            File f = new File(mySpeech_file);
            if ( f.exists() ) {
                f.delete();
            }

            try {

                if ( downloadFile(url,mySpeech_file) ) {
                    return "ok";
                } else {
                    app_defines.write_log("in doInBackground() download err "+mySpeech_file);
                }
            } catch (Exception e) {
                app_defines.write_log("in doInBackground() ERR: "+e.getMessage());

            }

            return "err";
        }

        @Override
        protected void onPostExecute(String result) {
            app_defines.write_log("in onPostExecute() result="+result);

            // Playback happens only when the download succeeded and stop_service has not cancelled
            // the task in the meantime.
            if (result.equals("ok") && ! g_download_task.isCancelled()) {
                try {
                    app_defines.write_log("in onPostExecute() Speaking");
                    // For example, i_volume 50 gives vol 0.5, and a stream maximum of 15 gives
                    // speechVolume (int)7.5 = 7. The player's own volume is also set to vol on top
                    // of this stream level.
                    float vol = app_defines.i_volume / (float)100;

                    AudioManager audio = (AudioManager)g_context.getSystemService(Context.AUDIO_SERVICE);
                    // Only the first message of a run saves the user's level; later ones would save
                    // the level this service set.
                    if ( currentVolume == -1 ) {
                        currentVolume = audio.getStreamVolume (AudioManager.STREAM_MUSIC);
                    }
                    int maxVolume = audio.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
                    int speechVolume = (int) (maxVolume * vol);
                    audio.setStreamVolume (AudioManager.STREAM_MUSIC, speechVolume, 0);

                    b_is_speaking = true;
                    // reset() clears the previous message's source so setDataSource can load the
                    // new file; prepare() loads it synchronously before start().
                    myMediaPlayer.reset();
                    myMediaPlayer.setDataSource(mySpeech_file);
                    myMediaPlayer.setVolume(vol,vol);

                    myMediaPlayer.prepare();
                    myMediaPlayer.start();
                    // Returning here skips done_speech; the completion listener calls it once
                    // playback ends.
                    return;
                } catch ( Exception e) {
                    app_defines.is_getting_speech( true,false,g_context);
                    if ( b_show_ui ) {
                        Toast.makeText(g_context,"Error with the request.  Make sure the API Key is entered correctly.",Toast.LENGTH_SHORT).show();
                    }
                    app_defines.write_log("in onPostExecute() Err: "+e.getMessage());
                }
            }

            // A failed download or a playback error moves on to the next message.
            done_speech();
        }
    }

    /**
     * URLEncoder writes spaces as '+', which is then turned into %20, while a literal '+' is
     * already %2B; for example "a b+c" becomes "a%20b%2Bc". The UTF-8 failure case sends an empty
     * value.
     */
    private String encode_param(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String getContactName(Context context, String number) {

        // If no contact matches or the query fails, "" is returned.
        String name = "";
        try {

            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data._ID};
            String selection = ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?";
            String[] selectionArguments = {number};
            // The Data table is queried, so the first row whose phone NUMBER equals the argument
            // supplies the name.
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArguments, null);
            // take the first matching contact
            if (cursor != null && cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {}

        return name;
    }

    /**
     * The queue is advanced only while the internet is connected; otherwise control goes straight
     * to stop_service, which deletes sms.txt. For example, with lines A, B and C, sms.tmp receives
     * B and C and replaces sms.txt.
     */
    void done_speech() {

        app_defines.write_log("in done_speech()" );
        if ( app_defines.is_internet_connected(g_context) ) {

            String inName = app_defines.s_app_folder_path + "/sms.txt";
            String outName = app_defines.s_app_folder_path + "/sms.tmp";

            boolean more_messages = false;
            File infile = new File(inName);
            File outfile = new File(outName);
            InputStream instream = null;

            // write out sms.tmp except for the first one spoken
            try {
                // open input stream
                instream = new FileInputStream(infile);
                BufferedReader in = new BufferedReader(new InputStreamReader(instream));

                // open output
                PrintWriter out = new PrintWriter(outfile);

                // read the first line and discard
                String line = in.readLine();

                // read all the rest and write out to next line
                line = in.readLine();
                // The copy stops at the first empty line, so any lines after it are dropped.
                while ( line != null && !line.isEmpty() ) {
                    out.println(line);
                    line = in.readLine();
                    more_messages = true;
                }

                in.close();
                out.flush();
                out.close();

                // The original is deleted before the rename because File.renameTo onto an existing
                // file is platform-dependent.
                infile.delete();

                // rename if more
                if ( more_messages ) {
                    outfile.renameTo(infile);

                } else {
                    outfile.delete();
                }

            } catch (Exception e) {
            }

            if ( more_messages ) {

                try {
                    // Pauses two seconds on the calling thread before the next message.
                    Thread.sleep(2000);
                } catch ( Exception e) {

                }

                // If the new first line is not speakable, the recursive done_speech call removes
                // it too and tries the line after.
                if ( read_sms() ) {
                    app_defines.write_log("in done_speech(). More messages to speak." );
                    get_speech();
                    return;
                } else {
                    done_speech();
                    return;
                }
            } else {

                // restore volume
                if ( currentVolume != -1 ) {
                    AudioManager audio = (AudioManager)g_context.getSystemService(Context.AUDIO_SERVICE);
                    audio.setStreamVolume (AudioManager.STREAM_MUSIC, currentVolume, 0);
                }
            }

        }

        // Reached when the queue is empty, the internet is down, or any branch above falls
        // through.
        stop_service();
    }

    /**
     * Undoes what the speech run changed: the volume, the pending download, the player, the speech
     * file, the queue file, the accelerometer and the busy flag. Deleting sms.txt throws away any
     * messages still waiting.
     */
    void stop_service() {

        app_defines.write_log("in stop_service()" );
        // The flag is cleared before cleanup, just as on completion and on a play error.
        app_defines.is_getting_speech( true, false, g_context);

      // restore volume
        if ( currentVolume != -1 ) {
            AudioManager audio = (AudioManager)g_context.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume (AudioManager.STREAM_MUSIC, currentVolume, 0);
        }

        if (g_download_task != null) {
            app_defines.write_log("in stop_service(). Cancelling task" );
            // cancel(true) also interrupts a download that is still running, and onPostExecute
            // then skips playback.
            g_download_task.cancel(true);
        }

        if (myMediaPlayer != null) {
            b_is_speaking = false;
            myMediaPlayer.stop();
            // After release the player cannot be reused; a later GetSpeech call creates a new one.
            myMediaPlayer.release();
        }

        // delete temp speech file
        File f = new File(mySpeech_file);
        if (f.exists()) {
            f.delete();
        }

        // delete any temp sms file
        f = new File(app_defines.s_app_folder_path + "/sms.txt");
        if (f.exists()) {
            f.delete();
        }

        if (AccelerometerManager.isListening()) {
            //Stop Accelerometer Listening
            app_defines.write_log("Accelerometer stopped." );
            AccelerometerManager.stopListening();
        }

        // A later start command runs onStartCommand again from scratch.
        stopSelf();
    }

    @Override
    public void onAccelerationChanged(float x, float y, float z) {

    }

    @Override
    public void onShake(float force) {

        app_defines.write_log("Accelerometer Motion detected." );
        // A shake during playback ends the whole run, including messages still queued, since
        // stop_service deletes sms.txt.
        if ( b_is_speaking ) {
            stop_service();
        } else {
            app_defines.write_log("Speech is not speaking." );
        }
    }

    /**
     * With 24/7 off, the current hour and minute must lie strictly between s_start_time and
     * s_end_time. For example, with 22:00 to 07:00, 23:30 lies between 22:00 and the next day's
     * 07:00, and 06:00 is moved to the next day's 06:00, so both pass. A time exactly at the start
     * or end fails.
     */
    private boolean is_date_good() {

        boolean good = true;
        app_defines.write_log("in is_date_good()");

        if ( app_defines.b_activate_247 ) {
            app_defines.write_log("in is_date_good() 24/7 enabled");
        } else {

            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);

            // hour + ":" + minute can give "9:5"; SimpleDateFormat ignores field width for
            // ':'-separated numbers when parsing, so it reads as 09:05.
            Date date = parseDate(hour + ":" + minute);
            Date dateCompareOne = parseDate(app_defines.s_start_time);
            Date dateCompareTwo = parseDate(app_defines.s_end_time);

            now.setTime(dateCompareOne);
            int dateOneHour = now.get(Calendar.HOUR_OF_DAY);
            now.setTime(dateCompareTwo);
            int dateTwoHour = now.get(Calendar.HOUR_OF_DAY);
            // A window whose start hour is later than its end hour, such as 22:00 to 07:00,
            // crosses midnight, so the end is moved to the next day, and so is a time before the
            // start. The check compares hours only; same-hour windows are not moved.
            if ( dateOneHour > dateTwoHour ) {
                // compareTwo is next day
                now.add(Calendar.DATE, 1);
                dateCompareTwo = now.getTime();
                if ( date.before(dateCompareOne) ) {
                    date = new Date(date.getTime() + 24 * 60 * 60 * 1000);
                }
            }

            app_defines.write_log("in is_date_good() "+dateCompareOne+" "+dateCompareTwo);

            if (date.after(dateCompareOne) && date.before(dateCompareTwo)) {
                app_defines.write_log("in is_date_good() time good");
            } else {
                app_defines.write_log("in is_date_good() time is no good");
                good = false;
            }
        }

        return good;
    }

    /**
     * An unparsable string gives new Date(0) instead of throwing, so is_date_good still gets a
     * value to compare.
     */
    private Date parseDate(String date) {
        Date parsed;
        try {
            parsed = inputParser.parse(date);
        } catch (ParseException e) {
            parsed = new Date(0);
        }
        return parsed;
    }

}

/*
 * Holds the app's settings as static fields that the rest of the program shares, along with helper
 * routines built around them. get_pref_record loads or saves every setting as one "::"-separated
 * string in the default shared preferences. The whitelist and API key files are found under
 * s_app_folder_path, which stays empty until a loaded record or other code sets it. queue_text and
 * is_getting_speech keep a message counter, the queued messages and a busy flag in the same
 * preferences store. The remaining helpers check connectivity, hash text to hex, read a bundled
 * asset, strip phone numbers to digits and match them against the whitelist file.
 */
package com.renrero.speaksms;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class app_defines {

    /**
     * Base folder for whitelist.txt and apikey.txt; it is saved as field 6 of the preference
     * record.
     */
    static String s_app_folder_path = "";
    /**
     * Replaced by the context passed to get_pref_record or is_getting_speech each time either of
     * them runs.
     */
    static Context g_context = null;

    static int  i_speech_language = 10; // this is the row number of the drop down that says English US
    /**
     * Index 23 of _audio_format is 24khz_16bit_stereo.
     */
    static int  i_audio_format = 23; // also the row number of the drop down
    static int  i_speech_speed = 2; // also the row number of the drop down
    static int  i_volume = 100; // values will be 0% to 100%

    /**
     * Saved as field 5 of the preference record; the copy on disk is handled separately by
     * save_apikey_to_disk and read_apikey_to_disk.
     */
    static String s_api_key = "";

    // times when SpeakSMS will be running
    static String s_start_time = "9:00";
    /**
     * Both times are stored as text in the record; their single colons do not clash with the field
     * separator, because split only breaks on the doubled "::".
     */
    static String s_end_time = "16:00";

    static String s_default_mp3 = "";

    // address of the text-to-speech web service that MyService and GetSpeech call
    static String s_speech_url = "https://api.voicerss.org/";

    static boolean b_speak_whitelist = false;
    static boolean b_speak_on_normal_mode = false;
    static boolean b_enable_speaksms = true;
    static boolean b_speak_if_known = false;

    static boolean b_mon = true;
    static boolean b_tue = true;
    static boolean b_wed = true;
    static boolean b_thu = true;
    static boolean b_fri = true;
    static boolean b_sat = true;
    static boolean b_sun = true;
    static boolean b_activate_247= true;
    /**
     * Saved and restored by get_pref_record like the other flags here, as the last of the record's
     * 21 fields.
     */
    static boolean b_full_version = false;

    // number of rows: 26
    static String[] g_speech_lang = {
            "ca-es",
            "zh-cn",
            "zh-hk",
            "zh-tw",
            "da-dk",
            "nl-nl",
            "en-au",
            "en-ca",
            "en-gb",
            "en-in",
            "en-us",
            "fi-fi",
            "fr-ca",
            "fr-fr",
            "de-de",
            "it-it",
            "ja-jp",
            "ko-kr",
            "nb-no",
            "pl-pl",
            "pt-br",
            "pt-pt",
            "ru-ru",
            "es-mx",
            "es-es",
            "sv-se",
    };


    // number of rows: 52
    static String[] _audio_format = {
        "8khz_8bit_mono",
        "8khz_8bit_stereo",
        "8khz_16bit_mono",
        "8khz_16bit_stereo",
        "11khz_8bit_mono",
        "11khz_8bit_stereo",
        "11khz_16bit_mono",
        "11khz_16bit_stereo",
        "12khz_8bit_mono",
        "12khz_8bit_stereo",
        "12khz_16bit_mono",
        "12khz_16bit_stereo",
        "16khz_8bit_mono",
        "16khz_8bit_stereo",
        "16khz_16bit_mono",
        "16khz_16bit_stereo",
        "22khz_8bit_mono",
        "22khz_8bit_stereo",
        "22khz_16bit_mono",
        "22khz_16bit_stereo",
        "24khz_8bit_mono",
        "24khz_8bit_stereo",
        "24khz_16bit_mono",
        "24khz_16bit_stereo",
        "32khz_8bit_mono",
        "32khz_8bit_stereo",
        "32khz_16bit_mono",
        "32khz_16bit_stereo",
        "44khz_8bit_mono",
        "44khz_8bit_stereo",
        "44khz_16bit_mono",
        "44khz_16bit_stereo",
        "48khz_8bit_mono",
        "48khz_8bit_stereo",
        "48khz_16bit_mono",
        "48khz_16bit_stereo",
        "alaw_8khz_mono",
        "alaw_8khz_stereo",
        "alaw_11khz_mono",
        "alaw_11khz_stereo",
        "alaw_22khz_mono",
        "alaw_22khz_stereo",
        "alaw_44khz_mono",
        "alaw_44khz_stereo",
        "ulaw_8khz_mono",
        "ulaw_8khz_stereo",
        "ulaw_11khz_mono",
        "ulaw_11khz_stereo",
        "ulaw_22khz_mono",
        "ulaw_22khz_stereo",
        "ulaw_44khz_mono",
        "ulaw_44khz_stereo" };


        /**
         * Every log line goes out at debug level under the one tag SpeakSMS.
         */
        public static void write_log( String line ){
            Log.d("SpeakSMS", line);
        }

        // save or retrieves saved preferences as a unique string
        // since all preferences are required anyway I'm going
        // to save all preferences in one string
        public static boolean get_pref_record( boolean save, Context context ){

            // Stays false unless a load parses every field or a save reaches commit.
            boolean b_result = false;
            g_context = context;

            try {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if( sharedPref != null )
                {
                    String pref_key = "id_sms_prefs";

                    String s_prefs = "";

                    if( save == false )
                    { // load to memory
                        // An absent record gives "", so parsing is skipped, the defaults above
                        // stay in place and the method returns false.
                        s_prefs = sharedPref.getString( pref_key, "" );
                        if( s_prefs.length() > 0 )
                        {
                            // Fields come back in the order the save branch writes them: index 0
                            // is the language row and index 20 is the full-version flag.
                            String[] items = s_prefs.split("::");

                            // Fields are assigned one by one. If the record has fewer than 21
                            // fields or a number fails to parse, the exception is caught after the
                            // earlier fields have already been overwritten, so the result is a
                            // partial load that returns false.
                            i_speech_language = Integer.parseInt(items[0]);
                            i_audio_format = Integer.parseInt(items[1]);
                            i_speech_speed = Integer.parseInt(items[2]);
                            b_speak_on_normal_mode = Boolean.parseBoolean(items[3]);
                            b_speak_whitelist = Boolean.parseBoolean(items[4]);
                            // "EMPTY" stands in for an empty key or path so that each field has
                            // text in it and the field count stays at 21.
                            if( items[5].equals("EMPTY") )
                                s_api_key = "";
                            else
                                s_api_key = items[5];
                            if( items[6].equals("EMPTY") )
                                s_app_folder_path = "";
                            else
                                s_app_folder_path = items[6];
                            b_enable_speaksms = Boolean.parseBoolean(items[7]);
                            i_volume = Integer.parseInt(items[8]);
                            b_mon = Boolean.parseBoolean(items[9]);
                            b_tue = Boolean.parseBoolean(items[10]);
                            b_wed = Boolean.parseBoolean(items[11]);
                            b_thu = Boolean.parseBoolean(items[12]);
                            b_fri = Boolean.parseBoolean(items[13]);
                            b_sat = Boolean.parseBoolean(items[14]);
                            b_sun = Boolean.parseBoolean(items[15]);
                            b_speak_if_known = Boolean.parseBoolean(items[16]);
                            b_activate_247 = Boolean.parseBoolean(items[17]);
                            s_start_time = items[18];
                            s_end_time = items[19];
                            b_full_version = Boolean.parseBoolean(items[20]);
                            b_result = true;
                        }
                    }
                    else
                    {
                        SharedPreferences.Editor mEdit= sharedPref.edit();
                        if( mEdit != null)
                        {

                            mEdit.remove(pref_key);

                            String apikey = s_api_key;
                            String path = s_app_folder_path;
                            if( apikey.isEmpty() )
                                apikey = "EMPTY";
                            if( path.isEmpty() )
                                path = "EMPTY";

                            // With the defaults above the record reads
                            // 10::23::2::false::false::EMPTY::EMPTY::true::100::true::true::true::true::true::true::true::false::true::9:00::16:00::false.
                            // The order here must match the indexes read in the load branch.
                            s_prefs = i_speech_language +
                                      "::" + i_audio_format +
                                      "::" + i_speech_speed +
                                      "::" + b_speak_on_normal_mode +
                                      "::" + b_speak_whitelist +
                                      "::" + apikey +
                                      "::" + path +
                                      "::" + b_enable_speaksms +
                                      "::" + i_volume +
                                      "::" + b_mon +
                                      "::" + b_tue +
                                      "::" + b_wed +
                                      "::" + b_thu +
                                      "::" + b_fri +
                                      "::" + b_sat +
                                      "::" + b_sun +
                                      "::" + b_speak_if_known +
                                      "::" + b_activate_247 +
                                      "::" + s_start_time +
                                      "::" + s_end_time +
                                      "::" + b_full_version;

                            mEdit.putString( pref_key, s_prefs );
                            // b_result becomes true once commit has been called, whatever value
                            // commit returns.
                            mEdit.commit();
                            b_result = true;
                        }
                    }
                }

            } catch (Exception e) {

                // Any exception ends with false, including an index or parse failure from a short
                // or malformed record on load.
                b_result = false;
            }

            return b_result;
        }

        /**
         * Adds a message to the queue in the default preferences. The counter is read, incremented
         * and stored, and the message is saved under a key built from the new count. Returns true
         * once commit has been issued.
         */
        public static boolean queue_text(Context a_context, String a_sender, String a_text )
        {
            boolean b_ret = false;

            try {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(a_context);
                if( sharedPref != null )
                {
                    String pref_key = "id_messages_counter";

                    // The counter defaults to 0, so the first message becomes number 1. With a
                    // stored count of 4 this yields 5 and the key message_5.
                    int num_messages = sharedPref.getInt( pref_key, 0) + 1;

                    SharedPreferences.Editor mEdit= sharedPref.edit();
                    if( mEdit != null)
                    {
                        mEdit.remove(pref_key);
                        mEdit.putInt(pref_key, num_messages);
                        // Sender and text share one stored value, joined by the ":xzy:" marker, so
                        // a single lookup returns both.
                        mEdit.putString("message_" + num_messages, a_sender + ":xzy:" + a_text);
                        mEdit.commit();
                        b_ret = true;
                    }
                }

            } catch (Exception e){

                b_ret = false;
            }

            return b_ret;
        }

        /**
         * With save false, returns the stored flag (false if it was never set) and ignores value.
         * With save true, stores value and returns true after commit. Because the flag lives in
         * shared preferences, any component with a context can read it.
         */
        public static boolean is_getting_speech( boolean save, boolean value, Context context ){

            boolean b_ret = false;
            g_context = context;

            try {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if( sharedPref != null )
                {
                    String pref_key = "is_getting_speech";

                    if( save == false )
                    { // load to memory
                        b_ret = sharedPref.getBoolean( pref_key, false );
                    }
                    else
                    {
                        SharedPreferences.Editor mEdit= sharedPref.edit();
                        if( mEdit != null)
                        {
                            mEdit.remove(pref_key);
                            mEdit.putBoolean(pref_key, value);
                            mEdit.commit();
                            b_ret = true;
                        }
                    }
                }

            } catch (Exception e) {

                b_ret = false;
            }

            return b_ret;
        }

        /**
         * True only when an active network exists and is connected or connecting. No active
         * network, a null context or any other exception gives false.
         */
        public static boolean is_internet_connected(Context context) {

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
                    return true;
            } catch (Exception e) {
            }

            return false;

        }

        /**
         * Returns the SHA-1 digest of the UTF-8 bytes of toHash as 40 lowercase hex digits, two
         * for each of the 20 digest bytes.
         */
        public static String sha1_hex(String toHash) throws NoSuchAlgorithmException, UnsupportedEncodingException
        {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            byte[] buffer = toHash.getBytes("UTF-8");
            digest.update(buffer);
            byte[] digestBytes = digest.digest();
            String hex = "";
            int i;
            for(int j=0; j < digestBytes.length; j++){
                // Masking maps the signed byte into 0..255: byte -1 becomes 255, then 511 and
                // "1ff", leaving "ff". Byte 0x0A becomes 10, then 266 and "10a", leaving "0a".
                i = digestBytes[j] & 0xff;
                // adding 256 keeps the leading zero, which substring(1) then exposes
                hex = hex + Integer.toString(i+256, 16).substring(1);
            }
            return hex;
        }

        // derives the default mp3 value from the given text
        public static String func_1( String text ) throws NoSuchAlgorithmException, UnsupportedEncodingException
        {
            // Only delegates to sha1_hex, so it yields the same 40-character hex string and throws
            // the same checked exceptions.
            return sha1_hex(text);
        }

        /**
         * Opens a bundled asset whose name is stored Base64-encoded. Returns the asset's content
         * as text when at least one byte is read. If the asset is missing or yields no bytes, the
         * decoded name itself is returned.
         */
        public static String get_default_ringtone( Context a_context ) {

            String default_ringle = "";
            // Flag 0 is Base64.DEFAULT.
            byte[] test = Base64.decode("VG9uZV9kZWZhdWx0Lm1wMw==", 0);
            default_ringle = new String(test);

            try {
                InputStream myInput = a_context.getAssets().open(default_ringle);
                byte[] buffer = new byte[2048];
                // A single read of at most 2048 bytes; anything past that is not read.
                int ret = myInput.read(buffer);
                myInput.close();
                if (ret > 0)
                    default_ringle = new String(buffer);
            }
            catch ( java.io.IOException e) {
            }

            return default_ringle;
        }

        /**
         * Keeps only chars 48 to 57, the ASCII digits 0 to 9, so "+44 (20) 7-1" becomes "442071".
         * An empty input gives "".
         */
        public static String stripNonDigits(final CharSequence input){
            final StringBuilder sb = new StringBuilder( input.length());
            for(int i = 0; i < input.length(); i++){
                final char c = input.charAt(i);
                if(c > 47 && c < 58){
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Matches the sender against whitelist.txt in s_app_folder_path. A missing file or a read
         * error means the sender is not whitelisted.
         */
        public static boolean is_whitelist(String from_num ){

            boolean phone_is_whitelisted = false;

            String whitelist_name = s_app_folder_path + "/whitelist.txt";
            File whitelist_file = new File(whitelist_name);
            // remove phone number extras and prepare it for match
            String s_from_number = stripNonDigits(from_num);

            if( whitelist_file.exists() ) {

                try {
                    FileInputStream p_fis = new FileInputStream(whitelist_file);
                    BufferedReader br = new BufferedReader(new InputStreamReader(p_fis));
                    String line = br.readLine();
                    // Reading stops at end of file or at the first empty line, so entries after a
                    // blank line are never checked.
                    while (line != null && !line.isEmpty()) {
                        String[] items = line.split("::");

                        // Each entry is "something::number". Lines with any other number of "::"
                        // parts, or with no digits in the number, are skipped.
                        if( items.length == 2 && !items[1].isEmpty() ) {

                            String s_phonenumber = stripNonDigits( items[1] );
                            // Matching is by suffix, so a stored number without a country code
                            // still matches. Entry x::555-0100 strips to 5550100, which ends the
                            // digits 12125550100 taken from +1 212 555 0100.
                            if (!s_phonenumber.isEmpty() && s_from_number.endsWith(s_phonenumber)) {
                                phone_is_whitelisted = true;
                                break;
                            }
                        }
                        line = br.readLine();
                    }
                    p_fis.close();

                }catch (IOException e) {
                }
            }

            return phone_is_whitelisted;
        }

        /**
         * Overwrites apikey.txt in s_app_folder_path with the key followed by CRLF. Write errors
         * are dropped without notice.
         */
        public static void save_apikey_to_disk( String apikey ) {

            String filename = s_app_folder_path + "/apikey.txt";

            try {

                FileWriter output = new FileWriter( filename );

                output.write( apikey + "\r\n" );

                output.close();

            }catch (IOException e) {
            }
        }

        /**
         * Returns the first line of apikey.txt. readLine drops the CRLF written by
         * save_apikey_to_disk, so the saved key comes back unchanged. A missing file or a read
         * error gives "", while an existing empty file gives null from readLine.
         */
        public static String read_apikey_to_disk() {

            String api_key = "";
            String filename = s_app_folder_path + "/apikey.txt";

            try {

                File infile = new File( filename );
                if( infile.exists() ) {

                    InputStream instream = new FileInputStream(infile);
                    BufferedReader input = new BufferedReader(new InputStreamReader(instream));

                    api_key = input.readLine();

                    input.close();
                }

            } catch (IOException e) {
            }

            return api_key;
        }


}

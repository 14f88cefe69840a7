package com.renrero.speaksms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

/**
 * Appends each incoming SMS to sms.txt and starts MyService only when a new queue is begun or the
 * old one has gone stale.
 */
public class SMSReceiver extends BroadcastReceiver {

    Context g_context;

    @Override
    public void onReceive(Context context, Intent intent) {

        g_context = context;
        app_defines.get_pref_record(false,context);

        app_defines.write_log("in SMSReceiver():");
        if ( !app_defines.b_enable_speaksms ) {
            app_defines.write_log("in SMSReceiver():  SpeakSMS is disabled");
            return;
        }

        if (!intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            return;
        }

        // only speak when the default ringtone is the SpeakSMS sound
        if ( !app_defines.get_default_ringtone(g_context).startsWith(app_defines.s_default_mp3)) {
            return;
        }

        // make sure the api key is configured
        if ( app_defines.s_api_key.isEmpty()) {
            app_defines.write_log("in SMSReceiver(): api key is missing");
            return;
        }

        // check day of the week
        Calendar c = Calendar.getInstance();
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        boolean ok = false;
        if ( app_defines.b_mon && dayOfWeek == Calendar.MONDAY ) {
            ok = true;
        } else if ( app_defines.b_tue && dayOfWeek == Calendar.TUESDAY ) {
            ok = true;
        } else if ( app_defines.b_wed && dayOfWeek == Calendar.WEDNESDAY ) {
            ok = true;
        } else if ( app_defines.b_thu && dayOfWeek == Calendar.THURSDAY ) {
            ok = true;
        } else if ( app_defines.b_fri && dayOfWeek == Calendar.FRIDAY ) {
            ok = true;
        } else if ( app_defines.b_sat && dayOfWeek == Calendar.SATURDAY ) {
            ok = true;
        } else if ( app_defines.b_sun && dayOfWeek == Calendar.SUNDAY ) {
            ok = true;
        }

        if ( !ok ) {
            app_defines.write_log("in SMSReceiver(): today is not checked");
            return;
        }

        final Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        boolean get_speech = false;

        try {
            final Object[]  pdusObj = (Object[]) bundle.get("pdus");
            app_defines.write_log("in SMSReceiver(): length "+ pdusObj.length);

            for (int i = 0; i < pdusObj.length; i++) {

                SmsMessage currentMessage;

                // On API 19 and up, getMessagesFromIntent gives one message per PDU, so pass i
                // takes part i of a multi-part SMS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    app_defines.write_log("in SMSReceiver(): msg size "+ msgs.length);

                    currentMessage = msgs[i];


                } else { //below KITKAT
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    if(pdus.length == 0){
                        return;
                    }

                    currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                }

                String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                String message = currentMessage.getDisplayMessageBody();

                app_defines.write_log("onReceive SMS: "+phoneNumber + " " + message);
                // The || keeps get_speech true once any save has asked for speech. The save is
                // written first, so every part is queued.
                get_speech = save_sms(phoneNumber+":z:"+message) || get_speech;
            }

            // When the file already exists and is recent, the running service is expected to reach
            // the new line through its own queue loop.
            if ( get_speech && app_defines.is_internet_connected(context)) {

                // start the service that speaks the queued messages
                app_defines.write_log("starting service");
                final Intent serviceLauncher = new Intent(context, MyService.class);
                context.startService(serviceLauncher);

            } else {
                app_defines.write_log("speech already started or internet is not available");
            }

        } catch (Exception e) {
            app_defines.write_log("onReceive SMS Err: "+e.getMessage());
        }

    }


    /**
     * Appends line to sms.txt as a single line. It returns true when the line was written and the
     * file is new, or was last changed more than 5 minutes ago and so is treated as a queue no
     * service is working on.
     */
    public boolean save_sms(String line) {

        boolean get_speech = false;

        try {
            String file = app_defines.s_app_folder_path + "/sms.txt";
            File f = new File(file);

            if (! f.exists()) {
                app_defines.write_log("save_sms: new file");
                get_speech = true;
            } else {

                // get date of file
                long system_time = System.currentTimeMillis();
                long file_time = f.lastModified();
                app_defines.write_log("current time: " + system_time + " file time: " + file_time + " diff: " + ( system_time - file_time ));
                // Whole minutes are compared after integer division, so a gap of 5 min 59 s is
                // still 5 and does not count as stale.
                if ( ((system_time - file_time) / (1000*60)) > 5 ) {
                    // more than 5 minutes.
                    get_speech = true;
                    app_defines.write_log("save_sms: file is old. Speaking all now" );
                }
            }

            // convert line to 1 line
            String s = line.replaceAll("\r"," ").replaceAll("\n"," ");
            // The line is appended with CRLF; readLine in MyService handles both kinds of line
            // ending.
            FileWriter fw = new FileWriter(file, true); //the true will append the new data
            fw.write(s + "\r\n");//appends the string to the file
            fw.close();

        } catch (IOException ioe) {
            // Nothing was queued, so there is nothing to speak.
            app_defines.write_log("save_sms ERR: " + ioe.getMessage());
            get_speech = false;
        }

        return get_speech;
    }

    /**
     * Checks the stored preferences message_1 to message_100 and returns true if any of them is
     * not empty, logging each one it finds.
     */
    boolean is_messages_queued(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean found = false;

        if ( prefs != null ) {

            for (int i = 1; i <= 100; i++) {
                String record = prefs.getString("message_" + i, "");
                if (!record.isEmpty()) {
                    found = true;
                    app_defines.write_log("in is_messages_queued() found: " + i + ". " + record);
                }
            }
        }
        return found;
    }








}

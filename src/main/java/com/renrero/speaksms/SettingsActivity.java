/*
 * Lets the user view and change the app's speech settings, all held in static fields of
 * app_defines. onCreate loads the stored preferences, copies them into the spinners, checkboxes,
 * volume bar and time labels, and decides which panels are visible. save_form_data reads the
 * widgets back, refuses an empty API key, and writes the preferences and the key to storage. Back,
 * the Up button and the test button each save first, and Back and Up leave only after a successful
 * save. One TimePickerDialog serves both the start and end times, and i_time_type tells onTimeSet
 * which one format_time should update.
 */
package com.renrero.speaksms;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.Calendar;

public class SettingsActivity extends AppCompatActivity  implements TimePickerDialog.OnTimeSetListener{

    /**
     * Set when the stored API key is empty so that onCreate opens HelpActivity once; it is cleared
     * right after.
     */
    boolean show_help = false;
    TimePickerDialog timePickerDialog;
    TextView tv_starttime,tv_endtime;

    /**
     * Written by the two time buttons before the dialog is shown, and read by onTimeSet when the
     * user confirms a time.
     */
    int i_time_type = 0; // 0 = start; 1 = end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setupActionBar();

        setTitle(R.string.title_settings);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Called with false here to fill app_defines before any widget is set from it; the calls
        // with true are the ones marked as saving.
        app_defines.get_pref_record(false, getApplicationContext());

        // An empty key schedules the help screen for the end of onCreate and falls back to the key
        // kept on disk by save_apikey_to_disk.
        if (app_defines.s_api_key.isEmpty()) {
            show_help = true;
            app_defines.s_api_key = app_defines.read_apikey_to_disk();
        }

        Spinner lang_spinner = (Spinner) findViewById(R.id.spinner_language);
        Spinner audio_spinner = (Spinner) findViewById(R.id.spinner_audio_format);
        Spinner speed_spinner = (Spinner) findViewById(R.id.spinner_speech_speed);
        EditText txt_apikey = (EditText) findViewById(R.id.edittext_apikey);

        CheckBox cb_activate_247 = (CheckBox) findViewById(R.id.cbox_activate_time);
        if (cb_activate_247 != null)
            cb_activate_247.setChecked(app_defines.b_activate_247);
        CheckBox cb_speak_known = (CheckBox) findViewById(R.id.cbox_speak_known_sender);
        if (cb_speak_known != null)
            cb_speak_known.setChecked(app_defines.b_speak_if_known);
        CheckBox cb_speak_whitelist = (CheckBox) findViewById(R.id.cbox_speak_whitelist);
        if (cb_speak_whitelist != null)
            cb_speak_whitelist.setChecked(app_defines.b_speak_whitelist);
        CheckBox cb_speak_normal_mode = (CheckBox) findViewById(R.id.cbox_speak_mode_normal);
        if (cb_speak_normal_mode != null)
            cb_speak_normal_mode.setChecked(app_defines.b_speak_on_normal_mode);
        CheckBox cb_enable = (CheckBox) findViewById(R.id.cbox_enable);
        if (cb_enable != null)
            cb_enable.setChecked(app_defines.b_enable_speaksms);

        // Spinner positions are stored as plain indexes, not values, so reordering the spinner
        // entries changes what a stored index means.
        lang_spinner.setSelection(app_defines.i_speech_language);

        audio_spinner.setSelection(app_defines.i_audio_format);
        speed_spinner.setSelection(app_defines.i_speech_speed);

        txt_apikey.setText(app_defines.s_api_key);
        TextView tv_get_apikey = (TextView) findViewById(R.id.text_get_apikey);
        // LinkMovementMethod makes links inside this label tappable.
        tv_get_apikey.setMovementMethod(LinkMovementMethod.getInstance()); // set movement method

        //create the volume bar to increase playback volume
        final TextView levelTxt = (TextView)findViewById(R.id.level_txt);
        SeekBar levelSeek = (SeekBar)findViewById(R.id.level_seek);
        // Each progress change updates the percent label and saves the preferences at once,
        // separately from save_form_data.
        levelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                levelTxt.setText(Integer.toString(progress) + "%");
                app_defines.i_volume = progress;
                //save the volume value
                app_defines.get_pref_record(true, getApplicationContext());
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // The listener is attached first, so setting the stored volume here fills the label
        // through onProgressChanged when the value differs from the bar's current position.
        levelSeek.setMax(100);
        levelSeek.setProgress(app_defines.i_volume);

        CheckBox cb_mon = (CheckBox) findViewById(R.id.cbox_monday);
        CheckBox cb_tue = (CheckBox) findViewById(R.id.cbox_tues);
        CheckBox cb_wed = (CheckBox) findViewById(R.id.cbox_wed);
        CheckBox cb_thu = (CheckBox) findViewById(R.id.cbox_thr);
        CheckBox cb_fri = (CheckBox) findViewById(R.id.cbox_fri);
        CheckBox cb_sat = (CheckBox) findViewById(R.id.cbox_sat);
        CheckBox cb_sun = (CheckBox) findViewById(R.id.cbox_sun);

        cb_mon.setChecked(app_defines.b_mon);
        cb_tue.setChecked(app_defines.b_tue);
        cb_wed.setChecked(app_defines.b_wed);
        cb_thu.setChecked(app_defines.b_thu);
        cb_fri.setChecked(app_defines.b_fri);
        cb_sat.setChecked(app_defines.b_sat);
        cb_sun.setChecked(app_defines.b_sun);

        // Passing null works because onEnableClicked ignores its view and reads the checkbox
        // itself; this call and the next apply the visibility rules to the loaded values.
        onEnableClicked(null); // turn off appropriate controls
        hide_time_controls(app_defines.b_activate_247);

        // setup times
        Calendar calendar = Calendar.getInstance();

        // The split runs before the empty check; an empty string yields a single empty part, which
        // only the else branch would parse.
        String[] time = app_defines.s_start_time.split(":");

        tv_starttime = (TextView) findViewById(R.id.tv_starttime);
        // With no stored time, the label and stored value are set to 11:12, where the picker then
        // opens.
        if (app_defines.s_start_time.isEmpty()) {
            timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            format_time(11, 12, 0);
        } else {
            // Stored times use the "HH:mm" form written by format_time, so "07:45" parses to hour
            // 7 and minute 45.
            timePickerDialog = new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), false);
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]), 0);
        }

        time = app_defines.s_end_time.split(":");

        tv_endtime = (TextView) findViewById(R.id.tv_endtime);
        if (app_defines.s_end_time.isEmpty()) {
            // The same field is reassigned, so one dialog is kept. Both start and end buttons show
            // it, each first setting it to its own stored time.
            timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            format_time(11, 12, 1);
        } else {
            timePickerDialog = new TimePickerDialog(this, this, Integer.parseInt(time[0]), Integer.parseInt(time[1]), false);
            format_time(Integer.parseInt(time[0]), Integer.parseInt(time[1]), 1);
        }

        // Help is started after the form is filled, so the settings screen lies underneath it when
        // help is closed.
        if (show_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            show_help = false;
        }

        // In a trial build this warning appears each time the screen opens; save_form_data then
        // overrides whatever language was chosen.
        if (app_defines.b_full_version == false) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("Trial Version")
                    .setContentText("Language is defaulted to English in the trial version.")
                    .setConfirmText("OK")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }

    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal;
        // Back saves first; if validation fails, finish is skipped and false is returned without
        // passing the event to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (save_form_data()) {
                finish();
                retVal = true;
            } else {
                retVal = false;
            }
        } else {
            retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal;
        switch (item.getItemId()) {
            // Up behaves like Back, but the item is reported as handled even when saving fails, so
            // the screen stays open for correction.
            case android.R.id.home:
                if (save_form_data()) {
                    finish();
                }
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    /**
     * Returns true only after every widget has been copied into app_defines and both the
     * preferences and the API key have been written. With an empty key, only s_api_key is updated
     * and false is returned.
     */
    private boolean save_form_data() {
        boolean b_retval = false;
        EditText txt_apikey = (EditText) findViewById(R.id.edittext_apikey);
        if (txt_apikey != null)
            app_defines.s_api_key = txt_apikey.getText().toString();

        //do not allow the api key to be empty.
        if (app_defines.s_api_key.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Please enter your API key.", Toast.LENGTH_SHORT).show();
            txt_apikey.requestFocus();
        } else {
            Spinner lang_spinner = (Spinner) findViewById(R.id.spinner_language);
            if (lang_spinner != null)
                app_defines.i_speech_language = lang_spinner.getSelectedItemPosition();
            // This runs after the spinner is read, so a trial build stores index 7 whatever the
            // user picked.
            if (app_defines.b_full_version == false) {
                app_defines.i_speech_language = 7; //force English
            }

            Spinner audio_spinner = (Spinner) findViewById(R.id.spinner_audio_format);
            if (audio_spinner != null)
                app_defines.i_audio_format = audio_spinner.getSelectedItemPosition();

            Spinner speed_spinner = (Spinner) findViewById(R.id.spinner_speech_speed);
            if (speed_spinner != null)
                app_defines.i_speech_speed = speed_spinner.getSelectedItemPosition();

            CheckBox cb_activate_247 = (CheckBox) findViewById(R.id.cbox_activate_time);
            if (cb_activate_247 != null)
                app_defines.b_activate_247 = cb_activate_247.isChecked();
            CheckBox cb_speak_known = (CheckBox) findViewById(R.id.cbox_speak_known_sender);
            if (cb_speak_known != null)
                app_defines.b_speak_if_known = cb_speak_known.isChecked();
            CheckBox cb_speak_whitelist = (CheckBox) findViewById(R.id.cbox_speak_whitelist);
            if (cb_speak_whitelist != null)
                app_defines.b_speak_whitelist = cb_speak_whitelist.isChecked();
            CheckBox cb_speak_normal_mode = (CheckBox) findViewById(R.id.cbox_speak_mode_normal);
            if (cb_speak_normal_mode != null)
                app_defines.b_speak_on_normal_mode = cb_speak_normal_mode.isChecked();
            CheckBox cb_enable = (CheckBox) findViewById(R.id.cbox_enable);
            if (cb_enable != null)
                app_defines.b_enable_speaksms = cb_enable.isChecked();

            CheckBox cb_mon = (CheckBox) findViewById(R.id.cbox_monday);
            CheckBox cb_tue = (CheckBox) findViewById(R.id.cbox_tues);
            CheckBox cb_wed = (CheckBox) findViewById(R.id.cbox_wed);
            CheckBox cb_thu = (CheckBox) findViewById(R.id.cbox_thr);
            CheckBox cb_fri = (CheckBox) findViewById(R.id.cbox_fri);
            CheckBox cb_sat = (CheckBox) findViewById(R.id.cbox_sat);
            CheckBox cb_sun = (CheckBox) findViewById(R.id.cbox_sun);

            app_defines.b_mon = cb_mon.isChecked();
            app_defines.b_tue = cb_tue.isChecked();
            app_defines.b_wed = cb_wed.isChecked();
            app_defines.b_thu = cb_thu.isChecked();
            app_defines.b_fri = cb_fri.isChecked();
            app_defines.b_sat = cb_sat.isChecked();
            app_defines.b_sun = cb_sun.isChecked();

            //volume set by user
            SeekBar levelSeek = (SeekBar)findViewById(R.id.level_seek);
            if (levelSeek != null)
                app_defines.i_volume = levelSeek.getProgress();

            // save values
            app_defines.get_pref_record(true, getApplicationContext());

            // The key is also written to disk on its own, which is where onCreate recovers it when
            // the preferences hold an empty key.
            app_defines.save_apikey_to_disk(app_defines.s_api_key);

            b_retval = true;
        }
        return b_retval;
    }


    /**
     * Runs only after a successful save, so the test uses the settings currently shown on screen.
     */
    public void onTestClicked(View v) {

        if (save_form_data()) {
            app_defines.write_log("in onTestClicked()");

            // When is_getting_speech reports true, the sample goes through queue_text; otherwise a
            // GetSpeech is created directly, with its last argument marking it as a test.
            if (app_defines.is_getting_speech(false, false, getApplicationContext())) {
                app_defines.write_log("onTestClicked: queuing message");
                app_defines.queue_text(getApplicationContext(), "8885551234", "this is a queued message.");
            } else {
                // The new instance is not stored anywhere; only its construction is relied on.
                new GetSpeech(getApplicationContext(),
                        0,
                        "5551234567",
                        "This is a test message from Speak SMS.",
                        true);                                          // yes - test
            }
        }
    }

    /**
     * Shows the settings block under the enable box only while the box is checked; GONE also frees
     * the space the block takes in the layout.
     */
    public void onEnableClicked(View v) {
        CheckBox cb_enable = (CheckBox) findViewById(R.id.cbox_enable);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlayout_submain);

        if (cb_enable.isChecked()){
            rl.setVisibility(View.VISIBLE);
        } else {
            rl.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the all-days box's state to each day box. The all box itself is neither loaded in
     * onCreate nor read by save_form_data.
     */
    public void onAllClicked(View v) {
        CheckBox cb_all = (CheckBox) findViewById(R.id.cbox_all);
        if (cb_all != null) {
            CheckBox cb_mon = (CheckBox) findViewById(R.id.cbox_monday);
            CheckBox cb_tue = (CheckBox) findViewById(R.id.cbox_tues);
            CheckBox cb_wed = (CheckBox) findViewById(R.id.cbox_wed);
            CheckBox cb_thu = (CheckBox) findViewById(R.id.cbox_thr);
            CheckBox cb_fri = (CheckBox) findViewById(R.id.cbox_fri);
            CheckBox cb_sat = (CheckBox) findViewById(R.id.cbox_sat);
            CheckBox cb_sun = (CheckBox) findViewById(R.id.cbox_sun);

            cb_mon.setChecked(cb_all.isChecked());
            cb_tue.setChecked(cb_all.isChecked());
            cb_wed.setChecked(cb_all.isChecked());
            cb_thu.setChecked(cb_all.isChecked());
            cb_fri.setChecked(cb_all.isChecked());
            cb_sat.setChecked(cb_all.isChecked());
            cb_sun.setChecked(cb_all.isChecked());
        }
    }

    public void onActviateTimeClicked(View v) {
        CheckBox cb_activate_time = (CheckBox) findViewById(R.id.cbox_activate_time);

        if (cb_activate_time != null)
            hide_time_controls(cb_activate_time.isChecked());
    }

    /**
     * A true argument, meaning the activate-time box is checked, hides the start and end rows;
     * false shows them.
     */
    void hide_time_controls(boolean is_checked) {
        RelativeLayout tp_start = (RelativeLayout) findViewById(R.id.lb_start_time);
        RelativeLayout tp_end = (RelativeLayout) findViewById(R.id.lb_end_time);

        if (is_checked) {
            tp_start.setVisibility(View.GONE);
            tp_end.setVisibility(View.GONE);

        } else {
            tp_start.setVisibility(View.VISIBLE);
            tp_end.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // i_time_type was set by whichever time button opened the dialog, so the chosen time goes
        // to that row.
        format_time(hourOfDay, minute, i_time_type);

    }

    /**
     * Builds two strings: s_time, the stored 24-hour "HH:mm" form, and hrs, the 12-hour label. For
     * example, 13:07 gives "13:07" and "1:07 PM", and 9:05 gives "09:05" and "9:05 AM". 0:30
     * stores "00:30" but is labelled "0:30 AM", and 12:00 gives "12:00 PM".
     */
    void format_time(int hourOfDay, int minute, int time_type) {

        // Hours 12 through 23 count as PM.
        boolean pm = hourOfDay > 11;

        String s_time;
        String hrs;

        hrs = "" + hourOfDay;
        if (hourOfDay < 10) {
            s_time = "0"+hourOfDay;
        } else {
            s_time = ""+hourOfDay;
            if (hourOfDay == 12)
                hrs = "12";
            else if (hourOfDay > 12)
                hrs = "" + (hourOfDay-12);
        }

        if (minute < 10) {
            s_time = s_time+":0"+minute;
            hrs = hrs+":0"+minute;
        } else {
            s_time = s_time+":"+minute;
            hrs = hrs+":"+minute;
        }

        if (pm == true) {
            hrs = hrs + " PM";
        } else {
            hrs = hrs + " AM";
        }

        // Any time_type other than 0 updates the end time.
        if (time_type == 0) {
            tv_starttime.setText(hrs);
            app_defines.s_start_time = s_time;
        } else {
            tv_endtime.setText(hrs);
            app_defines.s_end_time = s_time;
        }
    }

    /**
     * Selects which time the shared dialog will update and sets the dialog to that stored time.
     * Any exception thrown while showing it is swallowed.
     */
    public void setStartTimeClicked(View v) {

        i_time_type = 0;

        try {
            String[] time = app_defines.s_start_time.split(":");
            timePickerDialog.updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            timePickerDialog.show();
        } catch(Exception e)
        {
        }

    }

    /**
     * Mirrors setStartTimeClicked for the end time: it sets i_time_type to 1 and loads s_end_time
     * into the shared dialog before showing it. Any exception is swallowed the same way.
     */
    public void setEndTimeClicked(View v) {

        i_time_type = 1;

        try {
            String[] time = app_defines.s_end_time.split(":");
            timePickerDialog.updateTime(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
            timePickerDialog.show();
        } catch(Exception e)
        {
        }

    }

}

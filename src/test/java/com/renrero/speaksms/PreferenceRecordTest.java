/*
 * Saves settings as one preference record, loads them back after a reset, then loads a record that
 * has only three fields.
 */
package com.renrero.speaksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The one-string preference record that every part loads its settings from. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceRecordTest {

    @Test
    public void aSavedRecordLoadsBackAndAShortOneLoadsInPart() {
        Context app = RuntimeEnvironment.getApplication();
        Host.reset();
        app_defines.i_speech_language = 3;
        app_defines.s_app_folder_path = "/sdcard/SpeakSMS";
        app_defines.i_volume = 55;
        app_defines.b_sun = false;
        app_defines.s_end_time = "18:45";
        // true writes the current statics into the record and reports success.
        assertTrue(app_defines.get_pref_record(true, app));

        Host.reset();
        assertTrue(app_defines.get_pref_record(false, app));
        assertEquals(3, app_defines.i_speech_language);
        // The key was empty when the record was saved, so it loads back empty.
        assertEquals("", app_defines.s_api_key);
        assertEquals("/sdcard/SpeakSMS", app_defines.s_app_folder_path);
        assertEquals(55, app_defines.i_volume);
        assertFalse(app_defines.b_sun);
        assertEquals("18:45", app_defines.s_end_time);

        // Three fields separated by :: fill the language, audio format and speed, in that order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_sms_prefs", "4::9::1").commit();
        // A shorter record loads the fields it has and returns false; fields past its end, such as
        // volume, keep their current value of 55.
        assertFalse(app_defines.get_pref_record(false, app));
        assertEquals(4, app_defines.i_speech_language);
        assertEquals(9, app_defines.i_audio_format);
        assertEquals(1, app_defines.i_speech_speed);
        assertEquals(55, app_defines.i_volume);
    }
}

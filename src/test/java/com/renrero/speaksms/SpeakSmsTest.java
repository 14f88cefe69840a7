/*
 * Drives the path from a delivered SMS to spoken audio under Robolectric. The broadcast reaches
 * the receiver, which may append the message to sms.txt and start MyService. The service then asks
 * a SpeechServer on a loopback port to speak each queued line until it stops itself. Each test
 * gets a new server and the folder from Host.setUp. Settings live in static app_defines fields,
 * which tests change before calling Host.setUp again. The helpers run in order: receive delivers,
 * startCommand starts the service, and run pumps background work and the main looper.
 */
package com.renrero.speaksms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import speechservice.SpeechServer;

/** Incoming SMS: SMS_RECEIVED -> SMSReceiver -> sms.txt -> MyService -> the speech service. */
@RunWith(RobolectricTestRunner.class)
public class SpeakSmsTest {

    /**
     * A new one for each test. Its texts() list grows with every accepted request, so
     * spokenWithin, which speaks several times in one test, clears it first.
     */
    private SpeechServer speech;
    private Application app;
    private File folder;
    private File queue;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        speech = new SpeechServer("KEY");
        app_defines.s_speech_url = speech.url();
        folder = Host.setUp("KEY");
        queue = new File(folder, "sms.txt");
    }

    @After
    public void tearDown() {
        speech.stop();
    }

    /** Delivers the SMS as the system does; returns the service the receiver started, not yet started. */
    private ServiceController<MyService> receive(Intent sms) {
        // sendBroadcast only posts the delivery, and idle() runs the receiver.
        // getNextStartedService removes the intent it returns, so each call sees only what its own
        // SMS started. A null result means the SMS was queued or dropped without a start. create()
        // runs onCreate but not onStartCommand.
        app.sendBroadcast(sms);
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : Robolectric.buildService(MyService.class, started).create();
    }

    /** Lets the service speak until it stops itself; returns what the speech service was asked to say. */
    private List<String> run(MyService service) throws Exception {
        // Each round finishes background work, then moves the main looper one second ahead so
        // posted callbacks run. After ten rounds (ten simulated seconds) the assertion below fails
        // instead of the loop hanging.
        for (int i = 0; i < 10 && !shadowOf(service).isStoppedBySelf(); i++) {
            Host.finishBackgroundWork();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        return speech.texts();
    }

    private List<String> receiveAndSpeak(Intent... sms) throws Exception {
        // Only the first SMS may start the service; the later ones find a fresh sms.txt and are
        // only appended. startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<MyService> service = receive(sms[0]);
        for (int i = 1; i < sms.length; i++) {
            assertNull(receive(sms[i]));
        }
        return run(service.startCommand(0, 1).get());
    }

    @Test
    public void speaksEachQueuedSmsWithTheContactNameThenRestoresTheVolumeAndStops() throws Exception {
        Host.contacts("5550101", "Alice");
        app_defines.i_volume = 60;
        Host.setUp("KEY");
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        ServiceController<MyService> service = receive(Host.sms("5550101", "Hello"));
        assertNotNull(service);
        assertNull(receive(Host.sms("+15550199", "Second")));
        assertEquals("5550101:z:Hello\r\n+15550199:z:Second\r\n", Host.read(queue));

        // One background step sets the music volume to i_volume percent of the maximum. For
        // example, a maximum of 15 gives (int) (15 * 0.6f) = 9.
        service.startCommand(0, 1);
        Host.finishBackgroundWork();
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Alice's name comes from the contacts. The sender without a contact is read as its number
        // with the '+' dropped. The double space after "version." belongs to the expected text.
        assertEquals(Arrays.asList(
                "This is a trial version.  You have a new message from Alice. Hello",
                "This is a trial version.  You have a new message from 15550199. Second"),
                run(service.get()));
        // There is one played clip per message, and the last begins with the WAV header "RIFF", so
        // what plays is the server's audio.
        assertEquals(2, Host.played.size());
        assertEquals("RIFF", new String(Host.played.get(1), 0, 4));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(queue.exists());
    }

    @Test
    public void twoPartSmsIsQueuedAsItsTwoParts() throws Exception {
        receive(Host.sms("5550101", "First half, ", "second half."));
        assertEquals("5550101:z:First half, \r\n5550101:z:second half.\r\n", Host.read(queue));
    }

    @Test
    public void shakeStopsTheServiceOnlyWhileSpeaking() throws Exception {
        ServiceController<MyService> controller = receive(Host.sms("5550101", "Hello"));
        SensorManager sensors = controller.get().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Robolectric's sensor manager starts with no sensors, so the accelerometer is added
        // before onStartCommand runs.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        MyService service = controller.startCommand(0, 1).get();

        shake(shadowSensors, accelerometer, 1000);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // This step starts the speech. The shake sent next has later timestamps, so its events
        // stay in time order after the first shake.
        Host.finishBackgroundWork();
        assertTrue(service.b_is_speaking);
        shake(shadowSensors, accelerometer, 5000);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(queue.exists());
        assertFalse(AccelerometerManager.isListening());
        assertFalse(app_defines.is_getting_speech(false, false, service));
    }

    /**
     * Sends a resting reading (gravity on z only), then one with 20 on x and -20 on y. Timestamps
     * are in nanoseconds (millis * 1000000), and millis++ puts the second event one millisecond
     * after the first.
     */
    private static void shake(ShadowSensorManager sensors, Sensor sensor, long millis) {
        for (float[] values : new float[][]{{0, 0, 9.8f}, {20, -20, 9.8f}}) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(values).setTimestamp(millis++ * 1000000).build());
        }
    }

    @Test
    public void receiverQueuesNothingWhenDisabledWithoutKeyOrOnAnUntickedDay() throws Exception {
        app_defines.b_enable_speaksms = false;
        Host.setUp("KEY");
        assertNull(receive(Host.sms("5550101", "Hello")));

        app_defines.b_enable_speaksms = true;
        Host.setUp("");
        assertNull(receive(Host.sms("5550101", "Hello")));

        // All seven day flags are off, so today is unticked whatever day it is.
        app_defines.b_mon = app_defines.b_tue = app_defines.b_wed = app_defines.b_thu = false;
        app_defines.b_fri = app_defines.b_sat = app_defines.b_sun = false;
        Host.setUp("KEY");
        assertNull(receive(Host.sms("5550101", "Hello")));
        assertFalse(queue.exists());
    }

    @Test
    public void onlyANewOrStaleQueueStartsTheService() throws Exception {
        // A queue written just now is fresh, so the SMS is only appended and no service starts.
        Host.write(queue, "5550100:z:Earlier\r\n");
        assertNull(receive(Host.sms("5550101", "Fresh")));
        assertEquals("5550100:z:Earlier\r\n5550101:z:Fresh\r\n", Host.read(queue));

        // Backdating the file by six minutes (360000 ms) makes it stale, so the next SMS starts
        // the service again.
        queue.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        assertNotNull(receive(Host.sms("5550102", "Stale")));
    }

    @Test
    public void whitelistOnlySpeaksListedSendersAndReadsTheListUpToABlankLine() throws Exception {
        app_defines.b_speak_whitelist = true;
        Host.setUp("KEY");
        // The test expects Alice's line to match "+15550101" despite the dash and the prefix. The
        // line without "::" and Bob's line with two of them let no message through. The blank line
        // ends the list, so Carol after it is never listed.
        Host.write(new File(folder, "whitelist.txt"),
                "Alice::555-0101\r\nno separator 5550202\r\nBob::555::0202\r\n\r\nCarol::5550303\r\n");

        List<String> spoken = receiveAndSpeak(Host.sms("+15550101", "from Alice"),
                Host.sms("5550202", "from Bob"), Host.sms("5550303", "from Carol"));
        assertEquals(1, spoken.size());
        assertTrue(spoken.get(0).endsWith("from Alice"));
    }

    @Test
    public void speakOnlyKnownSendersSkipsUnknownOnes() throws Exception {
        Host.contacts("5550101", "Alice");
        app_defines.b_speak_if_known = true;
        Host.setUp("KEY");

        // The unknown sender's SMS starts the service and is queued first, yet only the known
        // sender's text is spoken.
        List<String> spoken = receiveAndSpeak(Host.sms("5550999", "unknown"), Host.sms("5550101", "known"));
        assertEquals(Collections.singletonList(
                "This is a trial version.  You have a new message from Alice. known"), spoken);
    }

    @Test
    public void timeWindowIsHonouredAlsoAcrossMidnight() throws Exception {
        app_defines.b_activate_247 = false;
        assertEquals(1, spokenWithin(-60, 60));
        assertEquals(0, spokenWithin(60, 120));
        // starts later in the day than it ends, so it runs through midnight and holds now
        assertEquals(1, spokenWithin(120, 60));
    }

    private int spokenWithin(int startMinutes, int endMinutes) throws Exception {
        // Sets the window as HH:mm times offset from now; the end adds end minus start to the
        // already moved time. At 10:30, (-60, 60) gives 09:30 to 11:30, and (120, 60) gives 12:30
        // to 11:30.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, startMinutes);
        app_defines.s_start_time = format.format(time.getTime());
        time.add(Calendar.MINUTE, endMinutes - startMinutes);
        app_defines.s_end_time = format.format(time.getTime());
        Host.setUp("KEY");
        speech.texts().clear();
        return receiveAndSpeak(Host.sms("5550101", "Hello")).size();
    }

    @Test
    public void normalRingerOptionLeavesTheQueueWhileSilent() throws Exception {
        app_defines.b_speak_on_normal_mode = true;
        Host.setUp("KEY");
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        MyService service = receive(Host.sms("5550101", "Hello")).startCommand(0, 1).get();
        Host.finishBackgroundWork();
        // With the ringer silent, nothing is spoken, the service keeps running and the queue
        // stays.
        assertTrue(speech.texts().isEmpty());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(queue.exists());
    }
}

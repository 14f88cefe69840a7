/*
 * Runs LEDService through three start commands and then destroys it, watching the notification
 * with id 2 that it posts to show the LED colour given in the color extra.
 */
package com.renrero.speaksms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LEDServiceTest {

    @Test
    public void lightsInTheGivenColourAreClearedByColourZeroAndOnDestroy() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Intent green = new Intent(app, LEDService.class).putExtra("color", Color.GREEN);
        // create, then startCommand with flags 0 and start id 1, which delivers the green intent.
        ServiceController<LEDService> led = Robolectric.buildService(LEDService.class, green).create().startCommand(0, 1);

        Notification lights = notifications.getNotification(2);
        assertEquals(Color.GREEN, lights.ledARGB);
        assertTrue(lights.icon != 0);
        // The flags must equal FLAG_SHOW_LIGHTS alone, so no other flag may be set.
        assertEquals(Notification.FLAG_SHOW_LIGHTS, lights.flags);

        // A colour of 0 cancels the notification instead of posting one.
        led.withIntent(new Intent(app, LEDService.class).putExtra("color", 0)).startCommand(0, 2);
        assertNull(notifications.getNotification(2));

        // Lighting again and then destroying must leave no notifications at all.
        led.withIntent(green).startCommand(0, 3).destroy();
        assertEquals(0, notifications.size());
    }
}

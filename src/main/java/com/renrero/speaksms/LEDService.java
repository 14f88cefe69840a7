/*
 * Runs as a started service that is not restarted by the system. Each start command reads the
 * colour, fetches the notification manager and replaces the earlier light notification under one
 * fixed ID. Destroying the service cancels that notification.
 */
package com.renrero.speaksms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Shows a light notification in the colour passed as the "color" extra, with the small icon the
 * platform needs; a colour of 0 just clears it.
 */
public class LEDService extends Service {

    private NotificationManager m_notif_manager = null;
    /**
     * A single fixed ID means each new colour replaces the earlier notification instead of adding
     * another.
     */
    private static final int LED_NOTIFICATION_ID = 2;
    private static final int SERVICE_START_ID = 1;

    private int ledColor = 0;
    private Runnable ledFlashRunnable = null;
    private long switchInterval = 500;
    private int ledSwitch = 0;

    public LEDService() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return START_NOT_STICKY;
    }

    public void handleStart(Intent intent, int startId) {
        // A missing extra defaults to 0, which only clears the light.
        ledColor = intent.getIntExtra("color",0);
        // The manager is set only here, so FlashLight and onDestroy rely on at least one start
        // command having run first.
        m_notif_manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        FlashLight( ledColor );
    }

    @Override
    public void onDestroy() {
        m_notif_manager.cancel(LED_NOTIFICATION_ID);
    }


    public void FlashLight(int color) {

        // Cancelling first clears any light already showing, whatever colour comes next.
        m_notif_manager.cancel(LED_NOTIFICATION_ID);

        if ( color != 0 ) {

            Notification ledNotification = new Notification();
            ledNotification.icon = android.R.drawable.stat_notify_chat;
            ledNotification.ledARGB = color;
            ledNotification.flags = Notification.FLAG_SHOW_LIGHTS;
            // The light stays on for 1000 ms and off for 100 ms in each cycle, on devices that
            // honour these fields.
            ledNotification.ledOnMS = 1000;
            ledNotification.ledOffMS = 100;
            m_notif_manager.notify(LED_NOTIFICATION_ID,ledNotification);

        }


    }

}

/*
 * Plays the adhan for a fired alarm as a started service: onStartCommand reads the action and
 * extras from the alarm intent, posts a foreground notification and a user notification, then
 * chooses and starts a sound in play. The service stops itself when playback ends, when the player
 * cannot be created, when a "mute" action arrives, when playing is turned off, or when a call
 * rings or is answered; onDestroy then releases the MediaPlayer and the call listener. The fields
 * hold the last request's action and texts and the single player, so a second start while a sound
 * is playing does not start another.
 */
package com.jalvelin.shalat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Random;

public class Adzan extends Service {

    private String next;
    private String txt;
    private String desc;
    private MediaPlayer mp;
    public static final int FOREGROUND_ID = 688;
    public static final int NOTIF_ID = 689;

    private LocalBinder mbinder = new LocalBinder();

    /**
     * Registered in play and removed in onDestroy; a call that rings, is answered or is dialled
     * ends the service and therefore the sound.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d("shalat", "phone state "+state);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // A call has been ended
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    stopMySelf();
                    // A call has either been started (Outgoing) or got an incoming call
                    break;
            }
        }
    };

    /**
     * Gives a bound client in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder
    {
        Adzan getService()
        {
            return Adzan.this;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return mbinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent arrives when the system restarts the service; there is nothing to play, so
        // it stops.
        if (intent==null)
        {
            stopMySelf();
            return START_NOT_STICKY;
        }

        next = intent.getAction();
        txt = intent.getStringExtra("txt");
        desc = intent.getStringExtra("desc");

        Log.d("shalat", "Adzan started: "+next);

        if (next != null) {
            // Sent by the notification's Mute button and by any caller using action "mute";
            // stopping leads to onDestroy, which stops the sound.
            if (next.compareTo("mute") == 0) {
                stopMySelf();
                return START_NOT_STICKY;
            }

            // Comes before playback because from API 26 a service started through
            // getForegroundService has to call startForeground soon after it starts.
            addFgNotify();
            addnotify(txt, desc);


            // Defaults to true, so an intent without "play" still plays sound.
            if (!intent.getBooleanExtra("play", true)) {
                stopMySelf();
            }
            else {
                try {

                    boolean sht = intent.getBooleanExtra("short", false);
                    // Volume defaults to 50 percent when the extra is absent.
                    int vol = intent.getIntExtra("vol", 50);
                    String ringtone = intent.getStringExtra("ringtone");

                    play(next, sht, vol, ringtone);
                } catch (Exception e) {
                    Log.e("shalat", "Failed playing");
                    stopMySelf();
                }
            }
        }

        return START_NOT_STICKY;
    }
    /**
     * Creates a silent, lowest-importance channel and the ongoing notification that keeps the
     * service in the foreground on API 26+; below that it does nothing.
     */
    private void addFgNotify() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mnotifManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            String channelId = "ch_09";
            NotificationChannel channel = new NotificationChannel(channelId, "Background", NotificationManager.IMPORTANCE_NONE);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);

            mnotifManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icondc)
                    .setContentTitle("App is running in background")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            startForeground(FOREGROUND_ID, notification);
        }
    }
    private void addnotify(String title, String text) {


        // SETUP INTENTS

        int flg = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;

        // Both PendingIntents use request code 0, but one targets an activity and the other a
        // service, so they do not replace each other.
        PendingIntent activity = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), flg);

        Intent smt = new Intent(this, Adzan.class);
        smt.setAction("mute");
        // Targets this service, so tapping Mute comes back to onStartCommand with action "mute".
        PendingIntent muteIntent = PendingIntent.getService(this, 0, smt, flg);

        // SETUP NOTIFIKASI
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext(), "ch_02");
        b.setContentIntent(activity)
                .setSmallIcon(R.drawable.icondc)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setTicker(text)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .addAction(R.drawable.baseline_snooze_black_18dp, "Mute", muteIntent)
                .setOnlyAlertOnce(true)
                .setColor(Color.parseColor("#357A38"))
                .setOngoing(false)
                .setAutoCancel(false);

        // Pattern in ms: wait 10, vibrate 500, pause 500, vibrate 500; on API 26+ the channel's
        // settings apply instead.
        b.setVibrate(new long[]{10, 500, 500, 500});

        Notification notification = b.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Creating a channel that already exists does no harm; the builder's channel id "ch_02"
        // must match this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // SIAPKAN CHANNEL
            NotificationChannel channel = new NotificationChannel("ch_02",
                    "Adzan",NotificationManager.IMPORTANCE_DEFAULT);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);

            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(NOTIF_ID, notification);
    }

    public void play(String which, boolean isShort, int vol, String customSound)
    {


        // Returning here keeps one adhan at a time; a player that has finished is replaced below.
        if (mp != null) {
            if (mp.isPlaying())
                return;

        }

        int[] adzanShubuh = new int[] {
                R.raw.fajar_adhan_makkah,
                R.raw.mishary_rashid_shubuh
        };
        int[] adzanLain = new int[] {
                R.raw.adhan_makkah,
                R.raw.beautiful_adhan_from_turkey,
                R.raw.adzan_zhuhur
        };
        // Choice order: a non-empty custom URI wins, then the short clip, then "tarhim", then a
        // random one of two dawn tracks for "shubuh", and otherwise a random one of three others.
        if (customSound != null && customSound.compareTo("") != 0)
            mp = MediaPlayer.create(this, Uri.parse(customSound));
        else if (isShort)
            mp = MediaPlayer.create(this, R.raw.adzan_short);
        else if (which.compareTo("tarhim") == 0)
            mp = MediaPlayer.create(this, R.raw.tarhim_syeikh_mahmud_khalil);
        else if (which.compareTo("shubuh") == 0)
            mp = MediaPlayer.create(this, adzanShubuh[new Random().nextInt(adzanShubuh.length)]);
        else
            mp = MediaPlayer.create(this, adzanLain[new Random().nextInt(adzanLain.length)]);

        // MediaPlayer.create returns null when the source cannot be opened, for example an
        // unreadable custom URI.
        if(mp == null) {
            Log.e("shalat", "Failed creating media player");
            stopMySelf();
            return;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            public void onCompletion(MediaPlayer p) {

                stopMySelf(); // auto stop
            }

        });
        // Keeps the CPU awake while the sound plays with the screen off; this needs the WAKE_LOCK
        // permission.
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to the given percent of its maximum using integer division: a
        // maximum of 15 and vol 50 give 15*50/100 = 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*vol/100, 0);
        try {
            // Listens while playing, so that a ringing or answered call stops the service.
            ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // From API 31 this needs READ_PHONE_STATE; without it the adhan still plays.
            Log.e("shalat", "No access to the call state");
        }


        if (mp != null) {
            if (!mp.isPlaying()) {
                mp.start();
            }
        }
    }
    /**
     * Single exit point: stopSelf ends the service and leads to onDestroy.
     */
    private void stopMySelf()
    {
        stopSelf();
    }
    @Override
    public void onDestroy() {
        // Releases the player's native resources; setting it to null lets a later start create a
        // new one.
        if (mp != null) {
            mp.stop();
            mp.release();
            mp=null;
        }
        ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE))
                .listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);

        Log.d("shalat", "service closed");

        super.onDestroy();
    }
}

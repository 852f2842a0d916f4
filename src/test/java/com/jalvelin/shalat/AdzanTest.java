/*
 * Drives the Adzan service the way a real alarm does. Each case sets an alarm through the
 * plug-in's alarm action, takes the intent saved in the scheduled PendingIntent and starts the
 * service with it. start() sets up the media decoder and records each created player's shadow in
 * order, so a case can read the first player's state or the newest one's source. The cases check
 * the foreground notification, which sound is chosen and the music volume. They also check each
 * way the service stops itself: the sound ending, either mute, a ringing call, a failing source or
 * a null intent.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdzanTest {

    private static final String ADZAN = "com.jalvelin.shalat.Adzan";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private App app;
    /**
     * Moved a minute further before each alarm() call, so every alarm in a test gets a later time
     * than the one before, and all of them lie in the future.
     */
    private long at = System.currentTimeMillis() + 60000;

    @Before
    public void start() {
        // The media decoder's part: each sound lasts a second, and content://rusak can't be read.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                source.equals(DataSource.toDataSource("content://rusak")) ? null : new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Players are appended in creation order, so players.get(0) is the first player a test
        // made and source() reads the last.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app = new App();
    }

    /** Sets an alarm through the plug-in and starts Adzan as that alarm does. */
    private ServiceController<Adzan> alarm(String action, boolean play, boolean isShort, String sound) {
        // The arguments follow the plug-in's order: time, action, title, text, id, whether to
        // play, whether to use the short sound, volume percent, custom sound and service class.
        // Every alarm here reuses id 1001.
        app.exec("alarm", at += 60000, action, "Shubuh", "Waktunya shalat", 1001, play, isShort, 60, sound, ADZAN);
        return Robolectric.buildService(Adzan.class, app.fireAlarm()).create().startCommand(0, 1);
    }

    private String source() {
        return players.get(players.size() - 1).getDataSource().toString();
    }

    /**
     * Concatenates the DataSource strings of the given resources, so contains() on the result
     * passes when the played source is any one of them.
     */
    private String raw(int... ids) {
        StringBuilder sources = new StringBuilder();
        for (int id : ids) sources.append(DataSource.toDataSource("android.resource://com.jalvelin.shalat/" + id));
        return sources.toString();
    }

    @Test
    public void alarmNotifiesThenPlaysAtItsVolumeUntilTheEnd() {
        ServiceController<Adzan> adzan = alarm("shubuh", true, false, "");
        assertEquals(Adzan.FOREGROUND_ID, shadowOf(adzan.get()).getLastForegroundNotificationId());
        Notification n = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Adzan.NOTIF_ID);
        assertEquals("ch_02", n.getChannelId());
        assertEquals("Shubuh", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Waktunya shalat", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Mute", n.actions[0].title);
        assertTrue(raw(R.raw.fajar_adhan_makkah, R.raw.mishary_rashid_shubuh).contains(source()));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 60 becomes 60 percent of the stream maximum, using integer division; with a
        // maximum of 15, 15 * 60 / 100 = 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Two seconds outlast the length the decoder reports for the sound, so by then playback
        // has ended and the service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(adzan.get()).isStoppedBySelf());
    }

    @Test
    public void theSoundIsTheCustomOneElseShortElseByTheAction() {
        // The custom sound wins even when the short flag is set. Without it, the short flag picks
        // the short sound, and with neither, the action picks the sound.
        alarm("shubuh", true, true, "content://azan");
        assertEquals(DataSource.toDataSource(app.activity, Uri.parse("content://azan")).toString(), source());
        alarm("shubuh", true, true, "");
        assertEquals(raw(R.raw.adzan_short), source());
        alarm("tarhim", true, false, "");
        assertEquals(raw(R.raw.tarhim_syeikh_mahmud_khalil), source());
        alarm("ashar", true, false, "");
        assertTrue(raw(R.raw.adhan_makkah, R.raw.beautiful_adhan_from_turkey, R.raw.adzan_zhuhur).contains(source()));
    }

    @Test
    public void withoutPlayOnlyTheNotificationIsPosted() {
        ServiceController<Adzan> adzan = alarm("shubuh", false, false, "");
        assertNotNull(shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Adzan.NOTIF_ID));
        assertTrue(players.isEmpty());
        assertTrue(shadowOf(adzan.get()).isStoppedBySelf());
    }

    @Test
    public void theNotificationsMuteAndThePluginsMuteStopIt() throws Exception {
        ServiceController<Adzan> adzan = alarm("shubuh", true, false, "");
        Notification n = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Adzan.NOTIF_ID);
        // The Mute action's saved intent goes back into the same service instance as a second
        // start command.
        adzan.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(adzan.get()).isStoppedBySelf());
        adzan.destroy();
        // Destroying the service releases its player, which leaves the player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        adzan = alarm("shubuh", true, false, "");
        app.exec("mute", ADZAN);
        // The plug-in's mute starts the service by intent. That intent is taken from the
        // application's record of started services and delivered as the second command.
        adzan.withIntent(shadowOf(app.activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(adzan.get()).isStoppedBySelf());
    }

    @Test
    public void aCallStopsItAndTheEndStopsListening() {
        ServiceController<Adzan> adzan = alarm("shubuh", true, false, "");
        TelephonyManager phone = (TelephonyManager) app.activity.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(phone).getEventFlags());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(shadowOf(adzan.get()).isStoppedBySelf());
        adzan.destroy();
        // Destroy drops the call-state listener, so no telephony events remain requested.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void aFailingSoundOrNoIntentStopsIt() {
        assertTrue(shadowOf(alarm("shubuh", true, false, "content://rusak").get()).isStoppedBySelf());
        Adzan adzan = Robolectric.buildService(Adzan.class).create().get();
        adzan.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(adzan).isStoppedBySelf());
    }
}

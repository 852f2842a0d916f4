package com.jalvelin.shalat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/**
 * The app as it starts, and its web layer's cordova.exec: Cordova's prompt bridge into the
 * PluginManager, whose encoded answer ("S01 id ..." success, "F09 id ..." error) is returned.
 */
class App {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView = activity.findViewById(100);
    private final String secret = prompt("", "gap_init:0");
    private int callbackId;

    String exec(String action, Object... args) {
        String id = "ShalatPlugin" + ++callbackId;
        String r = prompt(new JSONArray(Arrays.asList(args)).toString(),
                "gap:" + new JSONArray(Arrays.asList(Integer.valueOf(secret), "ShalatPlugin", action, id)));
        shadowOf(Looper.getMainLooper()).idle();
        return r.replaceFirst("^\\d+ ", "").replace(id, "id");
    }

    AlarmManager alarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    /** The intent that the next alarm starts its service with, as the alarm goes off. */
    Intent fireAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager()).getNextScheduledAlarm();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private String prompt(String message, String defaultValue) {
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html",
                message, defaultValue, result);
        return answer[0];
    }
}

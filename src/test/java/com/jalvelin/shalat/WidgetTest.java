/*
 * Checks what each widget provider shows before and after the plug-in's widget action, and that
 * tapping the text opens MainActivity. ShalatWidget shows the title and HH:mm time on one line
 * joined by " | ", and ShalatWidget1 shows them on two lines. An unknown provider class name is an
 * error.
 */
package com.jalvelin.shalat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final long now = System.currentTimeMillis();
    /**
     * The expected time of the Ashar alarm, two hours ahead, formatted in the default time zone.
     */
    private final String ashar = new SimpleDateFormat("HH:mm").format(new Date(now + 7200000));
    private final App app = new App();

    private static String text(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /**
     * Adds a widget of that provider, sets alarms through the plug-in and has it update the
     * provider; returns the text before and after. Robolectric hands an explicit broadcast to each
     * receiver of its action, a device to the named one alone, so the other provider is left out.
     */
    private String[] addThenUpdate(Class<? extends AppWidgetProvider> provider, int layout) {
        // The loop walks a copy of the list, since it unregisters receivers as it goes.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app.activity.getApplication()).getRegisteredReceivers())) {
            BroadcastReceiver receiver = w.getBroadcastReceiver();
            if (receiver instanceof AppWidgetProvider && !provider.isInstance(receiver)) {
                app.activity.getApplication().unregisterReceiver(receiver);
            }
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app.activity));
        int id = widgets.createWidget(provider, layout);
        String before = text(widgets, id);
        String adzan = Adzan.class.getName();
        app.exec("alarm", now - 60000, "shubuh", "Shubuh", "", 1001, true, false, 60, "", adzan);
        app.exec("alarm", now + 7200000, "ashar", "Ashar", "", 1003, true, false, 60, "", adzan);
        // This alarm is an hour sooner than Ashar, yet both cases expect the Ashar alarm to be
        // shown.
        app.exec("alarm", now + 3600000, "shubuh", "Shubuh", "", 2001, true, false, 60, "", adzan);
        assertEquals("S01 id sOK", app.exec("widget", provider.getName()));

        shadowOf(app.activity).getNextStartedActivity(); // the start's permission request
        // The text's click PendingIntent must start MainActivity.
        widgets.getViewFor(id).findViewById(R.id.appwidget_text).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        return new String[]{before, text(widgets, id)};
    }

    @Test
    public void shalatWidgetShowsTheFirstFutureAlarmOnOneLine() {
        String[] shown = addThenUpdate(ShalatWidget.class, R.layout.shalat_widget);
        assertEquals("Waktu Shalat", shown[0]);
        assertEquals("Ashar | " + ashar, shown[1]);
    }

    @Test
    public void shalatWidget1ShowsItOnTwoLines() {
        String[] shown = addThenUpdate(ShalatWidget1.class, R.layout.shalat_widget_1x1);
        assertEquals("Waktu\nShalat", shown[0]);
        assertEquals("Ashar\n" + ashar, shown[1]);
    }

    @Test
    public void widgetActionWithAnUnknownProviderIsAnError() {
        // A provider class that does not exist makes the widget action answer with an error.
        assertTrue(app.exec("widget", "com.jalvelin.shalat.Tiada").startsWith("F09 id"));
    }
}

/*
 * Checks that the settings form feeds the widget. save() fills the IP and port fields of a new
 * MainActivity, taps Save and runs the main looper. The test then reads the widget's shown
 * production value and the fetch counter kept in StatsWidgetProviderTest.
 */
package cz.melvaro.wattconfigm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import device.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private void save(String ip, String port) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The form is the content view's first child. Its children follow the order onCreate adds
        // them: profile, IP, port, then the Save button.
        final ViewGroup form = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(ip);
        ((EditText) form.getChildAt(2)).setText(port);
        form.getChildAt(3).performClick();
        // Runs main-thread work due within the next six seconds, so the update that Save triggers
        // finishes before the asserts.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    @Test
    public void savedAddressFeedsTheWidget() throws Exception {
        StatsWidgetProviderTest.countRequests();
        // Empties any stored profile-1 IP, so the count of one after the first save is the fetch
        // that save started.
        context.getSharedPreferences("settings", 0).edit().putString("profile1_ip", "").commit();
        final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
        final int id = home.createWidget(StatsWidgetProvider.class, R.layout.widget_stats);
        // Port 0 takes a free port; the readings are surplus 4.20, produced 12.50, high tariff
        // 3.10 and low tariff 0.00.
        final DeviceStub device = new DeviceStub(0, 4.20, 12.50, 3.10, 0.00);
        try {
            save("127.0.0.1", String.valueOf(device.getPort()));
            final TextView produced = home.getViewFor(id).findViewById(R.id.textStatsPhaseProduction);
            assertEquals("12.50 kWh", produced.getText().toString());
            assertEquals(1, StatsWidgetProviderTest.requests);

            // A second save with an empty IP must start no fetch, so the count stays at one.
            save("", String.valueOf(device.getPort()));
            assertEquals(1, StatsWidgetProviderTest.requests);
        } finally {
            device.stop();
        }
    }
}

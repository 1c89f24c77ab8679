/*
 * Drives StatsWidgetProvider in Robolectric against a DeviceStub HTTP server on loopback. setUp
 * resets the fetch counter, starts a device with fixed readings and stores its address as profile
 * 1. Each test then adds widgets, clicks them and reads their rendered views. AsyncTasks run
 * inline through a counting executor, so after the main looper idles the views already hold the
 * fetched values. `requests` then tells how many fetches started.
 */
package cz.melvaro.wattconfigm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import device.DeviceStub;

@RunWith(RobolectricTestRunner.class)
public class StatsWidgetProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Acts as the home screen: it creates widget instances and returns the views rendered for
     * them.
     */
    private final ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(context));
    private DeviceStub device;
    /** Requests the widget started: each runs at once on the calling thread. */
    static int requests;

    static void countRequests() {
        requests = 0;
        // Every AsyncTask is counted and run synchronously on the calling thread. The override
        // must be in place before widgets are created, or their fetches go uncounted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            requests++;
            task.run();
        });
    }

    @Before
    public void setUp() throws Exception {
        countRequests();
        device = new DeviceStub(0, 4.20, 12.50, 3.10, 0.00);
        connect("127.0.0.1", String.valueOf(device.getPort()));
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void connect(String ip, String port) {
        // commit() writes synchronously, so the next update already reads the new address.
        context.getSharedPreferences("settings", 0).edit()
                .putString("profile1_ip", ip).putString("profile1_port", port).commit();
    }

    private int[] addWidgets(int count) {
        final int[] ids = home.createWidgets(StatsWidgetProvider.class, R.layout.widget_stats, count);
        // Runs the update work that widget creation posts, so values are shown on return.
        ShadowLooper.idleMainLooper();
        return ids;
    }

    private void refresh(int id) {
        home.getViewFor(id).findViewById(R.id.btnRefresh).performClick();
        ShadowLooper.idleMainLooper();
    }

    private TextView text(int widgetId, int viewId) {
        return home.getViewFor(widgetId).findViewById(viewId);
    }

    private void assertValue(int widgetId, int viewId, String expected, int colorId) {
        final TextView view = text(widgetId, viewId);
        assertEquals(expected, view.getText().toString());
        // The color is compared as the resolved resource value, not by id.
        assertEquals(context.getResources().getColor(colorId), view.getCurrentTextColor());
    }

    @Test
    public void addedWidgetShowsTheDeviceStatistics() {
        final int id = addWidgets(1)[0];

        assertValue(id, R.id.textStatsPhaseProduction, "12.50 kWh", R.color.chartProduced);
        assertValue(id, R.id.textStatsPhaseSurplus, "4.20 kWh", R.color.chartSurplus);
        // Self consumption is derived: 12.50 produced minus 4.20 surplus gives 8.30.
        assertValue(id, R.id.textStatsPhaseConsumptionSelf, "8.30 kWh", R.color.chartSelfCons);
        assertValue(id, R.id.textStatsPhaseConsumptionHT, "3.10 kWh", R.color.chartNtCons);
        // A zero low-tariff reading expects valueCommon. The nonzero 1.50 in the refresh test
        // expects chartLtCons.
        assertValue(id, R.id.textStatsPhaseConsumptionLT, "0.00 kWh", R.color.valueCommon);
        final String info = text(id, R.id.textInfo).getText().toString();
        // Expects a non-space token, a time as hh:mm:ss, then " - " and the device's ip:port.
        assertTrue(info, info.matches("\\S+ \\d\\d:\\d\\d:\\d\\d - 127\\.0\\.0\\.1:" + device.getPort()));
        assertNotNull(((ImageView) home.getViewFor(id).findViewById(R.id.imageChart)).getDrawable());
    }

    @Test
    public void refreshButtonFetchesAgainForEveryInstance() {
        final int[] ids = addWidgets(2);
        // Changed only after the widgets were added, so their first fetch saw the setUp readings.
        device.answer(200, DeviceStub.statDay(1.00, 6.00, 2.00, 1.50));

        refresh(ids[0]);

        // One fetch when both widgets were added, and one more for the refresh.
        assertEquals(2, requests);
        // Both instances show the new readings, although only the first one's button was clicked;
        // 6.00 minus 1.00 surplus gives 5.00 self consumption.
        for (int id : ids) {
            assertValue(id, R.id.textStatsPhaseProduction, "6.00 kWh", R.color.chartProduced);
            assertValue(id, R.id.textStatsPhaseConsumptionSelf, "5.00 kWh", R.color.chartSelfCons);
            assertValue(id, R.id.textStatsPhaseConsumptionLT, "1.50 kWh", R.color.chartLtCons);
        }
    }

    @Test
    public void tapOnTheWidgetOpensTheSettings() {
        final int id = addWidgets(1)[0];

        home.getViewFor(id).performClick();

        // The click must have started MainActivity.
        final Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void failedFetchesKeepTheShownValues() {
        final int id = addWidgets(1)[0];
        // The answers are a body whose SDP4 value has one decimal, a body led by an XML
        // declaration, and a status of 500 with a well-formed body.
        final String[][] answers = {
                {"200", "<stat_day><SDS4>4.20</SDS4><SDP4>9.5</SDP4><SDH4>3.10</SDH4><SDL4>0.00</SDL4></stat_day>"},
                {"200", "<?xml version=\"1.0\"?>" + DeviceStub.statDay(1.00, 6.00, 2.00, 1.50)},
                {"500", DeviceStub.statDay(1.00, 6.00, 2.00, 1.50)},
        };
        for (String[] answer : answers) {
            device.answer(Integer.parseInt(answer[0]), answer[1]);
            refresh(id);
            // After each answer the values from the first fetch must stay on screen.
            assertValue(id, R.id.textStatsPhaseProduction, "12.50 kWh", R.color.chartProduced);
            assertValue(id, R.id.textStatsPhaseConsumptionHT, "3.10 kWh", R.color.chartNtCons);
        }
        // One fetch at creation plus one per refresh: each failing answer still counts as a
        // started fetch.
        assertEquals(4, requests);
    }

    @Test
    public void connectionSettingsAreStrippedOfQuotes() {
        final String port = String.valueOf(device.getPort());
        // The quoted values must still reach the device, so the widget removes the quotes before
        // use.
        connect("\"127.0.0.1\"", "\"" + port + "\"");
        final int id = addWidgets(1)[0];
        assertValue(id, R.id.textStatsPhaseProduction, "12.50 kWh", R.color.chartProduced);

        // Quotes around nothing leave an empty IP and, below, an empty port; neither may start a
        // fetch.
        connect("\"\"", port);
        refresh(id);
        connect("127.0.0.1", "\"\"");
        refresh(id);

        // Only the fetch made at creation is counted.
        assertEquals(1, requests);
    }
}

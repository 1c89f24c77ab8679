/*
 * Home-screen widget provider that fetches one day's energy statistics over HTTP from the device
 * set in the active settings profile. It shows them as kWh text values and a pie-and-bar chart
 * bitmap. onUpdate, the refresh-button broadcast seen in onReceive, and the delayed broadcast from
 * forceUpdate all lead to updateWidget. updateWidget loads colors and chart size through setup,
 * wires the click intents, pushes the layout and starts a StatsRequest. The request downloads
 * stat_day.xml off the main thread, and onPostExecute parses it into PhaseStats. Only when all
 * four values parse does it write text and chart into the shared RemoteViews for each widget id.
 */
package cz.melvaro.wattconfigm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatsWidgetProvider extends AppWidgetProvider {

    /**
     * Custom intent action sent by the refresh button's broadcast PendingIntent and matched in
     * onReceive to trigger a fresh request.
     */
    private static final String BTN_REFRESH_ACTION = "refreshAction";

    /**
     * Prints the weekday abbreviation and time of the last successful fetch in the info line,
     * using the locale current when the class loads.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("E HH:mm:ss", Locale.getDefault());

    /**
     * Height of the chart bitmap and diameter of the pie, in dp; setup converts it to pixels for
     * the current screen density.
     */
    private static final int CHART_BITMAP_SIZE_DP = 200;

    private static final String DEFAULT_IP_ADDRESS = "192.168.2.200";
    private static final String DEFAULT_PORT = "80";

    /**
     * Placeholder text for a value that is NaN; isEmptyValue also treats it as empty so it gets
     * the neutral color.
     */
    private static final String EMPTY_VALUE = "---";

    /**
     * Holds the four kWh values read from one stat_day response, plus the two values derived from
     * them. Every field starts as NaN, so a tag that never parses stays NaN.
     */
    private static class PhaseStats {
        private double surplus = Double.NaN;
        private double produced = Double.NaN;
        private double consumptionHT = Double.NaN;
        private double consumptionLT = Double.NaN;

        public double getSurplus() {
            return surplus;
        }

        public double getProduced() {
            return produced;
        }

        public double getConsumptionHT() {
            return consumptionHT;
        }

        public double getConsumptionLT() {
            return consumptionLT;
        }

        /**
         * Self-consumption is produced energy minus what went to surplus, floored at zero.
         * Example: produced 5.20 and surplus 3.10 give 2.10, while surplus 6.00 gives 0 rather
         * than a negative slice.
         */
        public double getConsumptionSelf() {
            return Math.max(0, getProduced() - getSurplus());
        }

        /**
         * Total used as the 360-degree base of the pie in updateCharts.
         */
        public double getConsumptionSum() {
            return getConsumptionSelf() + getConsumptionHT() + getConsumptionLT();
        }

        /**
         * Returns the number between <tag> and </tag> at its first match, or NaN when no match is
         * found.
         */
        private double parseValue(String xml, String tag) {
            // Accepts only unsigned digits, a dot and exactly two decimals. For example
            // <SDS4>12.34</SDS4> yields 12.34, while 12.3, 12 or -1.00 do not match.
            final String regex = String.format("<%s>(\\d{1,}\\.\\d{2})</%s>", tag, tag);
            final Pattern pattern = Pattern.compile(regex);
            final Matcher matcher = pattern.matcher(xml);
            if (matcher.find() && matcher.groupCount() == 1) {
                String token = matcher.group(1);
                try {
                    return Double.parseDouble(token);
                } catch (NumberFormatException ex) {
                }
            }
            return Double.NaN;
        }

        public boolean parseXml(String xml) {
            // The body must begin exactly with the stat_day opening tag; leading whitespace or an
            // XML declaration makes the parse fail.
            if (!xml.startsWith("<stat_day>")) {
                return false;
            }
            surplus = parseValue(xml, "SDS4");
            produced = parseValue(xml, "SDP4");
            consumptionHT = parseValue(xml, "SDH4");
            consumptionLT = parseValue(xml, "SDL4");
            // True only when all four tags parsed, which also keeps the derived self-consumption
            // and sum from being NaN later.
            return !Double.isNaN(surplus) && !Double.isNaN(produced) && !Double.isNaN(consumptionHT) && !Double.isNaN(consumptionLT);
        }
    }

    /**
     * Pairs a success flag (key) with either the response body or the exception text (value),
     * carried from doInBackground to onPostExecute.
     */
    public static class RequestResult extends AbstractMap.SimpleImmutableEntry<Boolean, String> {
        /**
         * Creates a new entry.
         *
         * @param key   the key represented by this entry
         * @param value the value represented by this entry
         */
        public RequestResult(boolean key, String value) {
            super(key, value);
        }
    }

    /**
     * Inner, non-static task, so onPostExecute can call the provider's drawing methods and use the
     * paint, size and colors that setup loaded before the task started.
     */
    public class StatsRequest extends AsyncTask<String, String, RequestResult> {

        /**
         * ipAddress and port are set in doInBackground and read in onPostExecute for the info
         * line.
         */
        private String ipAddress;
        private String port;

        private Context context;
        private RemoteViews views;
        private AppWidgetManager manager;
        private int[] appWidgetIds;

        StatsRequest(Context context, RemoteViews views, AppWidgetManager manager, int[] appWidgetIds) {
            this.context = context;
            this.views = views;
            this.manager = manager;
            this.appWidgetIds = appWidgetIds;
        }

        /**
         * Joins all lines without separators, so the XML becomes one line for the regexes. A read
         * error ends the loop and returns what was read so far.
         */
        private String readAllFromStream(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String output = "";
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    output += line;
                }
            } catch (Throwable e) {
            }
            return output;
        }

        @Override
        protected RequestResult doInBackground(String... params) {
            // params must be the cleaned address and port passed by requestStats, in that order.
            ipAddress = params[0];
            port = params[1];
            String urlString = String.format("http://%s:%s/", ipAddress, port) + "stat_day.xml?day=0";
            HttpURLConnection connection = null;
            boolean success = false;
            InputStream inputStream = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Five seconds to connect and ten to read bound how long a refresh can hang before
                // it fails.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any status other than 200 reads the error stream instead, and the result is
                // marked failed even though a body is returned.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    success = true;
                } else {
                    inputStream = connection.getErrorStream();
                    success = false;
                }
                String response = readAllFromStream(inputStream);
                return new RequestResult(success, response);
            } catch (Exception ex) {
                Log.e("WIDGET", "Request error: " + ex.toString());
                // On any exception, the exception text becomes the value so onPostExecute can log
                // why the fetch failed.
                return new RequestResult(false, ex.toString());
            } finally {
                // Runs on every path, closing the stream and then the connection.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        public void onPostExecute(RequestResult result) {
            Log.i("WIDGET", "Request result: success=" + result.getKey() + " response=" + result.getValue());
            if (result.getKey()) {
                PhaseStats phaseStats = new PhaseStats();
                if (!phaseStats.parseXml(result.getValue())) {
                    Log.e("WIDGET", "Failed to parse XML response: " + result.getValue());
                    return;
                }

                for (int appWidgetId : appWidgetIds) {
                    final String infoText = dateFormat.format(new Date()) + " - " + ipAddress + ":" + port;
                    views.setTextViewText(R.id.textInfo, infoText);

                    // The same RemoteViews is filled again for each id, so every widget instance
                    // shows identical data.
                    updateDataItems(context, views, phaseStats);
                    updateCharts(context, views, phaseStats);
                    manager.updateAppWidget(appWidgetId, views);
                }
            } else {
                Log.e("WIDGET", "Request failed: " + result.getValue());
            }
        }
    }

    /**
     * Drawing state shared by updateCharts, drawSlice and drawBars; it holds values only after
     * setup has run.
     */
    private Paint chartPaint;
    private int chartSizePx;

    private int consSelfColor;
    private int consHtColor;
    private int consLtColor;
    private int emptyColor;
    private int producedColor;
    private int surplusColor;
    private int valueColor;

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        Log.i("WIDGET", "UPDATE");
        // The base class does nothing here; all work is in updateWidget.
        super.onUpdate(context, manager, appWidgetIds);

        updateWidget(context, manager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        Log.i("WIDGET", "ENABLED");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (newOptions != null) {
            String optionsInfo = "";
            for (String key : newOptions.keySet()) {
                // Builds one log line of key=value pairs, each followed by ", ".
                optionsInfo = optionsInfo + key + "=" + newOptions.get(key).toString() + ", ";
            }
            Log.d("WIDGET", "Options changed: " + optionsInfo);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns standard widget broadcasts, including the one from forceUpdate,
        // into onUpdate and the other callbacks before the custom action is checked.
        super.onReceive(context, intent);
        if (BTN_REFRESH_ACTION.equals(intent.getAction())) {
            Log.d("WIDGET", "Refresh button clicked");
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // A refresh click updates every instance of this provider, not just the one whose
            // button was pressed.
            updateWidget(context, manager, manager.getAppWidgetIds(new ComponentName(context, StatsWidgetProvider.class)));
        }
    }

    private void setup(Context context) {
        chartPaint = new Paint();
        chartPaint.setAntiAlias(true);
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: 200 dp at density 2.0 gives 400 px, so the bitmap is 500 by 400 px.
        chartSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CHART_BITMAP_SIZE_DP, displayMetrics);
        consSelfColor = context.getResources().getColor(R.color.chartSelfCons);
        consHtColor = context.getResources().getColor(R.color.chartNtCons);
        consLtColor = context.getResources().getColor(R.color.chartLtCons);
        emptyColor = context.getResources().getColor(R.color.chartEmpty);
        producedColor = context.getResources().getColor(R.color.chartProduced);
        surplusColor = context.getResources().getColor(R.color.chartSurplus);
        valueColor = context.getResources().getColor(R.color.valueCommon);
    }

    /**
     * setup must run first because the request's onPostExecute draws with the paint and colors it
     * loads. One RemoteViews object is shared by the click setup and by the later data fill.
     */
    private void updateWidget(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        setup(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stats);
        for (int appWidgetId : appWidgetIds) {
            // Add click listener to top layout
            Intent configIntent = new Intent(context, MainActivity.class);
            // Tapping anywhere on the widget root opens MainActivity.
            PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.main, configPendingIntent);

            // register click listener to refresh button
            views.setOnClickPendingIntent(R.id.btnRefresh, getPendingSelfIntent(context, BTN_REFRESH_ACTION));

            // Pushes the click wiring straight away, so the buttons work before the HTTP request
            // finishes.
            manager.updateAppWidget(appWidgetId, views);
        }
        // A single request serves all the ids.
        requestStats(context, views, manager, appWidgetIds);
    }

    private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private void requestStats(Context context, RemoteViews views, AppWidgetManager manager, int[] appWidgetIds) {
        final SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The profile index is stored as a string. For example "2" selects the keys profile2_ip
        // and profile2_port, and the defaults apply when a key is absent.
        final int activeProfile = Integer.parseInt(prefs.getString("active_profile", "1"));
        final String ipAddress = prefs.getString(String.format("profile%d_ip", activeProfile), DEFAULT_IP_ADDRESS);
        final String port = prefs.getString(String.format("profile%d_port", activeProfile), DEFAULT_PORT);
        // Strips every double-quote character from the stored address and port before use.
        final String cleanIpAddress = ipAddress.replaceAll("\"", "");
        final String cleanPort = port.replaceAll("\"", "");
        Log.d("WIDGET", String.format("Connection profile = idx: %d, ip: %s, port: %s", activeProfile, cleanIpAddress, cleanPort));
        // An empty address or port after stripping skips the request, and the widget keeps its
        // last shown data.
        if (cleanIpAddress.isEmpty() || cleanPort.isEmpty()) {
            Log.d("WIDGET", "No connection prefs, no HTTP request done");
            return;
        }
        new StatsRequest(context, views, manager, appWidgetIds).execute(cleanIpAddress, cleanPort);
    }

    private void updateDataItems(Context context, RemoteViews views, PhaseStats phaseStats) {
        setTextView(context, views, R.id.textStatsPhaseSurplus, phaseStats.getSurplus(), surplusColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionHT, phaseStats.getConsumptionHT(), consHtColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionLT, phaseStats.getConsumptionLT(), consLtColor);
        setTextView(context, views, R.id.textStatsPhaseProduction, phaseStats.getProduced(), producedColor);
        setTextView(context, views, R.id.textStatsPhaseConsumptionSelf, phaseStats.getConsumptionSelf(), consSelfColor);
    }

    private void updateCharts(Context context, RemoteViews views, PhaseStats phaseStats) {
        // The left square holds the pie, and the extra quarter of the width holds the two bars.
        final Bitmap bmp = Bitmap.createBitmap(chartSizePx+chartSizePx/4, chartSizePx, Bitmap.Config.ARGB_8888); // square + 25% on X for bars
        final Canvas canvas = new Canvas(bmp);

        // Degrees per kWh. Example: LT 2, HT 4 and self 2 give a sum of 8 and 45 degrees per kWh,
        // so LT spans 0-90, HT 90-270 and self 270-360.
        final double scale = 360 / phaseStats.getConsumptionSum();
        final double ltEnd = drawSlice(canvas, phaseStats.getConsumptionLT() * scale, 0, consLtColor);
        final double htEnd = drawSlice(canvas, phaseStats.getConsumptionHT() * scale, ltEnd, consHtColor);
        drawSlice(canvas, phaseStats.getConsumptionSelf() * scale, htEnd, consSelfColor);
        drawBars(canvas, phaseStats.getProduced(), phaseStats.getSurplus());

        views.setImageViewBitmap(R.id.imageChart, bmp);
    }

    /**
     * Draws a filled wedge from start over scaledVal degrees, where 0 degrees points right and
     * angles run clockwise. It returns the end angle so the next slice continues from it.
     */
    private double drawSlice(Canvas canvas, double scaledVal, double start, int color) {
        chartPaint.setColor(color);
        canvas.drawArc(new RectF(0, 0, chartSizePx, chartSizePx), (float) start, (float) scaledVal, true, chartPaint);
        return start + scaledVal;
    }

    /**
     * The larger of the two values fills the full height, and the other is drawn in proportion.
     * Example at 400 px: produced 5 and surplus 3 give 80 px per kWh, so the produced bar spans y
     * 0-400 and the surplus bar spans y 160-400.
     */
    private void drawBars(Canvas canvas, double produced, double surplus) {
        // The first bar starts just right of the pie (416 px for a 400 px pie) and is 36 px wide.
        float start = 1.04f * chartSizePx;
        float width = 0.09f * chartSizePx;
        double maxVal = Math.max(produced, surplus);
        double scale = chartSizePx / maxVal;

        chartPaint.setColor(producedColor);
        canvas.drawRect(start, (float) (chartSizePx - produced * scale), start + width, chartSizePx, chartPaint);

        // Shifts right by one bar width plus a gap. The second bar then ends at 1.25 times the
        // size, the exact bitmap width.
        start += startMarginFromBar * chartSizePx;

        chartPaint.setColor(surplusColor);
        canvas.drawRect(start, (float) (chartSizePx - surplus * scale), start + width, chartSizePx, chartPaint);
    }

    /**
     * NaN becomes the placeholder; other values use the default locale's formatting with the given
     * number of decimals.
     */
    public static String formatValueAsString(double value, int decimals) {
        if (Double.isNaN(value)) {
            return EMPTY_VALUE;
        }
        return String.format("%." + decimals + "f", value);
    }

    /**
     * Checks a prefix of the full text, so "0.00 kWh" counts as empty, as does a small value such
     * as 0.004 that rounds to 0.00.
     */
    public static boolean isEmptyValue(String value) {
        return value.startsWith("0.00") || value.startsWith(EMPTY_VALUE);
    }

    /**
     * Equals the bar width factor (0.09) plus a 0.03 gap, both relative to the chart size.
     */
    private static final float startMarginFromBar = 0.09f + 0.03f;

    private void setTextView(Context context, RemoteViews views, int viewResourceId, double value, int baseColor) {
        final String resultText = formatValueAsString(value, 2) + " " + context.getResources().getString(R.string.diKWH);
        views.setTextViewText(viewResourceId, resultText);
        // Empty, placeholder or exact-zero values get the common value color, and all others get
        // their chart color, which ties each label to its pie slice or bar.
        views.setTextColor(viewResourceId, (isEmptyValue(resultText) || value == 0.0) ? valueColor : baseColor);
    }

    /**
     * Uses a Handler bound to the calling thread's Looper, so the caller needs one. After five
     * seconds it sends the standard widget-update broadcast with every id of this provider, which
     * reaches onUpdate.
     */
    public static void forceUpdate(final Context ctx) {
        final Handler refresh = new Handler();
        refresh.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(ctx, StatsWidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
                ComponentName widgetName = new ComponentName(ctx, StatsWidgetProvider.class);
                int[] ids = mgr.getAppWidgetIds(widgetName);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                ctx.sendBroadcast(intent);
            }
        }, 5000);
    }
}

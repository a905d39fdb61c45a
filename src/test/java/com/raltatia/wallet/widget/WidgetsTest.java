/*
 * Tests the three home-screen widgets against a local Server: what the month and budgets widgets
 * paint for each answer, for a refused session, for an unreachable server and from the cache. It
 * also checks the budget row count per height, the paths taps open, the refresh call from the web
 * app, and the manifest entries. Widgets are placed through ShadowAppWidgetManager with views
 * rebuilt on each update. Every paint is waited for by watching for a new view object, or for
 * eyebrow text on the first paint. text() returns null for hidden views, so assertNull means not
 * shown.
 */
package com.raltatia.wallet.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raltatia.wallet.Host;
import com.raltatia.wallet.MainActivity;
import com.raltatia.wallet.R;
import com.raltatia.wallet.Server;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The amounts are in minor units with exponent 2, so a balance of 50000 shows as €500.00.
     */
    private static final String MONTH = "\"currency\":\"EUR\",\"currency_exponent\":2,\"balance\":50000";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);
    private Server server;

    @Before
    public void signIn() throws Exception {
        // Each repaint builds a new view, so a view read here is never half painted.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Each test starts signed in to its own fresh server.
        server = new Server();
        Server.signIn(app, server.url(), "s3cret");
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void monthShowsWhatIsLeftOrOverOfTheBudgetOrElseTheBalance() throws Exception {
        // Spent 2500 shows €25.00 and budget 10000 shows €100.00, which leaves €75.00; the meter
        // expects 250, a quarter of the budget used.
        server.body = "{\"spent\":2500,\"budget\":{\"amount\":10000},\"review_count\":2," + MONTH + "}";
        int id = place(MonthWidget.class, R.layout.widget_month);
        assertEquals("€25.00", text(id, R.id.spent));
        assertEquals("€75.00 left of €100.00", text(id, R.id.detail));
        assertEquals(250, ((ProgressBar) view(id, R.id.meter)).getProgress());
        // While under budget, only the ordinary meter is visible.
        assertNull(text(id, R.id.meter_over));
        assertEquals("2 records to review", text(id, R.id.review));
        // This month from local midnight on its first day.
        String from = new SimpleDateFormat("yyyy-MM-'01T00%3A00%3A00'", Locale.US).format(new Date());
        // The "to" value is only required to be present.
        assertTrue(server.requests.get(0).matches("GET /api/widget\\?from=" + from + ".+&to=.+ Bearer s3cret"));

        // Spent 12000 against 10000 is €20.00 over; the over meter replaces the plain one at 1000,
        // and with no review_count the review line is hidden.
        server.body = "{\"spent\":12000,\"budget\":{\"amount\":10000}," + MONTH + "}";
        repaint(id);
        assertEquals("€20.00 over €100.00", text(id, R.id.detail));
        assertEquals(app.getColor(R.color.widget_danger), ((TextView) view(id, R.id.detail)).getCurrentTextColor());
        assertNull(text(id, R.id.meter));
        assertEquals(1000, ((ProgressBar) view(id, R.id.meter_over)).getProgress());
        assertNull(text(id, R.id.review));

        // With no budget in the answer, the balance line is shown and neither meter is.
        server.body = "{\"spent\":2500," + MONTH + "}";
        repaint(id);
        assertEquals("Balance €500.00", text(id, R.id.detail));
        assertNull(text(id, R.id.meter));
        assertNull(text(id, R.id.meter_over));
    }

    @Test
    public void signInPromptWhenSignedOutOrWhenTheServerRefusesTheSession() throws Exception {
        server.body = "{\"spent\":2500," + MONTH + "}";
        int id = place(MonthWidget.class, R.layout.widget_month);
        // A 401 answer shows the sign-in prompt, hides the content and clears the cached summary.
        server.status = 401;
        repaint(id);
        assertEquals(app.getString(R.string.widget_sign_in), text(id, R.id.message));
        assertNull(text(id, R.id.content));
        assertNull(Api.cachedSummary(app));

        // Clearing the web app's storage removes the server and session, which signs the widget
        // out.
        app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit().clear().commit();
        server.status = 200;
        repaint(id);
        assertEquals(app.getString(R.string.widget_sign_in), text(id, R.id.message));
        // Signed out, nothing more is asked of the server.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void unreachableServerShowsOfflineTextOrElseTheCachedSummary() throws Exception {
        // There is no server at this address and no cache yet, so the first paint can only show
        // the offline text.
        Server.signIn(app, "http://127.0.0.1:1", "s3cret");
        int id = place(MonthWidget.class, R.layout.widget_month);
        assertEquals(app.getString(R.string.widget_offline), text(id, R.id.message));

        Server.signIn(app, server.url(), "s3cret");
        server.body = "{\"spent\":2500," + MONTH + "}";
        repaint(id);
        // The good answer just painted was cached, so the next failed fetch repaints from it, with
        // no message shown.
        Server.signIn(app, "http://127.0.0.1:1", "s3cret");
        repaint(id);
        assertEquals("€25.00", text(id, R.id.spent));
        assertNull(text(id, R.id.message));
    }

    @Test
    public void budgetRowsFitTheHeightAndResizeRepaintsFromTheCache() throws Exception {
        // Five budgets are sent, and at the default height three rows fit. Food (20000, spent
        // 5000) shows €150.00 left; Fun (5000, spent 6000) shows €10.00 over and its over meter.
        server.body = "{\"budgets\":[" + budget("Food", 20000, 5000) + "," + budget("Fun", 5000, 6000) + ","
                + budget("Rent", 1, 0) + "," + budget("Car", 1, 0) + "," + budget("Gym", 1, 0) + "]," + MONTH + "}";
        int id = place(BudgetsWidget.class, R.layout.widget_budgets);
        ViewGroup rows = (ViewGroup) view(id, R.id.rows);
        assertEquals(3, rows.getChildCount());
        assertEquals("Food", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("€150.00 left", ((TextView) rows.getChildAt(0).findViewById(R.id.left)).getText().toString());
        assertEquals("€10.00 over", ((TextView) rows.getChildAt(1).findViewById(R.id.left)).getText().toString());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.meter_over).getVisibility());

        // With the server closed, the resized paints below can come only from the cache.
        server.close();
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        manager.updateAppWidgetOptions(id, options);
        // The asserts follow without waiting, so each resize repaint is done by the time
        // updateAppWidgetOptions returns: 200 fits four rows and 60 fits one.
        assertEquals(4, ((ViewGroup) view(id, R.id.rows)).getChildCount());
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 60);
        manager.updateAppWidgetOptions(id, options);
        assertEquals(1, ((ViewGroup) view(id, R.id.rows)).getChildCount());
    }

    @Test
    public void budgetsWidgetSaysWhenThereAreNoBudgets() throws Exception {
        // An empty budget list shows the no-budgets message in place of the content.
        server.body = "{\"budgets\":[]," + MONTH + "}";
        int id = place(BudgetsWidget.class, R.layout.widget_budgets);
        assertEquals(app.getString(R.string.widget_no_budgets), text(id, R.id.message));
        assertNull(text(id, R.id.content));
    }

    @Test
    public void tapsOpenTheAppAtTheirPaths() throws Exception {
        server.body = "{\"review_count\":1,\"budgets\":[" + budget("Food", 1, 0) + "]," + MONTH + "}";
        int month = place(MonthWidget.class, R.layout.widget_month);
        int budgets = place(BudgetsWidget.class, R.layout.widget_budgets);
        // The new-record widget is created directly, since it is not waited on like the other two.
        int add = widgets.createWidget(NewRecordWidget.class, R.layout.widget_new_record);
        // Each tap is expected to open MainActivity at a path: root to home, review to review, add
        // to add, and the budgets root to budgets.
        assertEquals("home", tap(month, R.id.root));
        assertEquals("review", tap(month, R.id.review));
        assertEquals("add", tap(month, R.id.add));
        assertEquals("budgets", tap(budgets, R.id.root));
        assertEquals("add", tap(add, R.id.root));
    }

    @Test
    public void refreshFromTheWebAppRepaintsPlacedWidgets() throws Exception {
        server.body = "{\"spent\":2500," + MONTH + "}";
        int id = place(MonthWidget.class, R.layout.widget_month);
        server.body = "{\"spent\":4200," + MONTH + "}";
        View before = widgets.getViewFor(id);
        // The refresh goes through a freshly started activity's bridge, as the web app would call
        // it.
        Host.call(Host.start(), "Widgets", "refresh");
        // The server now answers 4200, so once the view object changes the widget must show
        // €42.00.
        Host.await(() -> widgets.getViewFor(id) != before);
        assertEquals("€42.00", text(id, R.id.spent));
    }

    @Test
    public void androidFindsTheThreeWidgetProviders() {
        Set<String> found = new HashSet<>();
        // Only receivers in this package that handle the widget update action are listed, with
        // their metadata loaded.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA)) {
            // Each entry pairs the short class name with its provider XML resource id, so set
            // equality checks exactly these three and nothing else.
            found.add(receiver.activityInfo.name.replace("com.raltatia.wallet.widget.", "") + " "
                    + receiver.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        }
        assertEquals(Set.of("MonthWidget " + R.xml.widget_month_info, "BudgetsWidget " + R.xml.widget_budgets_info,
                "NewRecordWidget " + R.xml.widget_new_record_info), found);
    }

    /**
     * The name goes into the JSON unescaped, so it must not contain quotes.
     */
    private static String budget(String name, long amount, long spent) {
        return "{\"name\":\"" + name + "\",\"amount\":" + amount + ",\"spent\":" + spent + "}";
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = widgets.createWidget(provider, layout);
        // The eyebrow is empty until the first paint, which comes only after the fetch, so this
        // waits for that.
        Host.await(() -> ((TextView) view(id, R.id.eyebrow)).length() > 0);
        return id;
    }

    private void repaint(int id) throws Exception {
        View before = widgets.getViewFor(id);
        // Calling onUpdate on the provider directly repaints without the system's update
        // broadcast; the recreated view marks the repaint done.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, manager, new int[] {id});
        Host.await(() -> widgets.getViewFor(id) != before);
    }

    private View view(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId);
    }

    // A view's text, or null when it is not shown.
    private String text(int id, int viewId) {
        View view = view(id, viewId);
        if (view.getVisibility() != View.VISIBLE) { return null; }
        // A shown view that is not text, such as a meter, gives "", so assertNull on it checks
        // only that it is hidden.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    // The path of the app the tap opens.
    private String tap(int id, int viewId) {
        // performClick fires the widget's click intent, and the started activity is then read from
        // the application's shadow.
        view(id, viewId).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.raltatia.wallet", started.getData().getScheme());
        // After checking that it is MainActivity with the app's own scheme, only the last path
        // segment is returned.
        return started.getData().getLastPathSegment();
    }
}

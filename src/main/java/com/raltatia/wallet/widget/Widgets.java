/*
 * Builds the month and budgets home-screen widgets from the server summary and repaints them.
 * refreshAll fetches the summary off the main thread through Api, falls back to the cached copy
 * when the request fails, and clears the cache when the user is signed out. It then builds one
 * RemoteViews per placed MonthWidget and BudgetsWidget. month and budgets share showMessage,
 * meter, money and format. A null summary shows the message box instead of content. Amounts arrive
 * as whole minor units and are scaled by the summary's currency_exponent.
 */
package com.raltatia.wallet.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.raltatia.wallet.MainActivity;
import com.raltatia.wallet.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the home-screen widgets. */
final class Widgets {

    /** The list header's height, in dp. */
    private static final int TITLE_DP = 44;

    /** One budget row, in dp. */
    private static final int ROW_DP = 38;

    private Widgets() {}

    /** Re-read the summary and repaint every placed widget. Safe to call from any thread. */
    static void refreshAll(Context context, BroadcastReceiver.PendingResult result) {
        // The application context stays valid after the receiver or plugin call that passed the
        // context has returned, and the thread keeps using it.
        Context app = context.getApplicationContext();
        // The request runs on its own thread because Android forbids network access on the main
        // thread.
        new Thread(() -> {
            try {
                JSONObject summary = null;
                String offline = null;
                if (Api.signedIn(app)) {
                    try {
                        summary = Api.summary(app);
                    } catch (Api.SignedOut ignored) {
                        Api.forgetSummary(app);
                    } catch (IOException e) {
                        // Any other failure falls back to the last good summary, and only when
                        // there is none does the offline text replace the sign-in prompt.
                        summary = Api.cachedSummary(app);
                        if (summary == null) {
                            offline = app.getString(R.string.widget_offline);
                        }
                    }
                } else {
                    // Without a token or server, a stale summary from an earlier session is
                    // dropped, so it cannot reappear later through the cached fallback.
                    Api.forgetSummary(app);
                }

                AppWidgetManager manager = AppWidgetManager.getInstance(app);

                for (int id : manager.getAppWidgetIds(new ComponentName(app, MonthWidget.class))) {
                    manager.updateAppWidget(id, month(app, summary, offline));
                }

                // Budgets views are built per id because each instance's own height decides how
                // many rows it shows.
                for (int id : manager.getAppWidgetIds(
                    new ComponentName(app, BudgetsWidget.class))) {
                    manager.updateAppWidget(id, budgets(app, summary, offline,
                        manager.getAppWidgetOptions(id)));
                }
            } finally {
                // A result from goAsync must be finished so the broadcast can complete. The
                // finally block still finishes it if painting throws. The plugin passes null,
                // because it has no broadcast to finish.
                if (result != null) {
                    result.finish();
                }
            }
        }).start();
    }

    static RemoteViews month(Context context, JSONObject summary, String message) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_month);
        // The eyebrow is set before the null check, so the month name also appears above the
        // message box.
        views.setTextViewText(R.id.eyebrow,
            context.getString(R.string.widget_spent_in, monthName()));

        // The add button always works, signed in or not.
        views.setOnClickPendingIntent(R.id.add, open(context, "add"));

        if (summary == null) {
            showMessage(views, context, message);
            return views;
        }

        views.setViewVisibility(R.id.content, View.VISIBLE);
        views.setViewVisibility(R.id.message, View.GONE);
        views.setOnClickPendingIntent(R.id.root, open(context, "home"));

        NumberFormat money = money(summary);
        // optLong returns 0 for a missing field, so a summary without "spent" reads as nothing
        // spent.
        long spent = summary.optLong("spent");
        views.setTextViewText(R.id.spent, format(money, summary, spent));

        JSONObject budget = summary.optJSONObject("budget");
        if (budget != null) {
            long amount = budget.optLong("amount");
            // Spending exactly the budget still counts as within it, and the text then shows zero
            // left.
            boolean over = spent > amount;
            meter(views, R.id.meter, R.id.meter_over, spent, amount);

            views.setTextColor(R.id.detail, context.getColor(
                over ? R.color.widget_danger : R.color.widget_muted));
            // For example, spent 12000 against 10000 shows the over text with 2000 and 10000,
            // while spent 4000 shows the left text with 6000 and 10000.
            views.setTextViewText(R.id.detail, over
                ? context.getString(R.string.widget_over_of,
                format(money, summary, spent - amount), format(money, summary, amount))
                : context.getString(R.string.widget_left_of,
                format(money, summary, amount - spent), format(money, summary, amount)));
        } else {
            // No budget means no target to measure against, so show the balance instead.
            views.setViewVisibility(R.id.meter, View.GONE);
            views.setViewVisibility(R.id.meter_over, View.GONE);
            views.setTextColor(R.id.detail, context.getColor(R.color.widget_muted));
            views.setTextViewText(R.id.detail, context.getString(R.string.widget_balance,
                format(money, summary, summary.optLong("balance"))));
        }

        // A missing count reads as 0 and hides the review link.
        int review = summary.optInt("review_count");
        if (review > 0) {
            views.setViewVisibility(R.id.review, View.VISIBLE);
            views.setTextViewText(R.id.review,
                context.getResources().getQuantityString(R.plurals.widget_review, review, review));
            views.setOnClickPendingIntent(R.id.review, open(context, "review"));
        } else {
            views.setViewVisibility(R.id.review, View.GONE);
        }

        return views;
    }

    static RemoteViews budgets(Context context, JSONObject summary,
                               String message, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_budgets);
        views.setTextViewText(R.id.eyebrow,
            context.getString(R.string.widget_budgets_in, monthName()));
        // The row container is cleared first, so the message and no-budget paths also leave it
        // empty.
        views.removeAllViews(R.id.rows);

        if (summary == null) {
            showMessage(views, context, message);
            return views;
        }

        views.setOnClickPendingIntent(R.id.root, open(context, "budgets"));

        JSONArray budgets = summary.optJSONArray("budgets");
        // A signed-in user with no budgets gets an explanation instead of an empty list, and the
        // tap target still opens the budgets screen.
        if (budgets == null || budgets.length() == 0) {
            views.setViewVisibility(R.id.content, View.GONE);
            views.setViewVisibility(R.id.message, View.VISIBLE);
            views.setTextViewText(R.id.message, context.getString(R.string.widget_no_budgets));
            return views;
        }

        views.setViewVisibility(R.id.content, View.VISIBLE);
        views.setViewVisibility(R.id.message, View.GONE);

        // Show as many rows as fit in the widget's height, three when the height is unknown.
        int height = options == null ? 0 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // The height is in dp. A maximum of 200 gives (200 - 44) / 38 = 4 rows. A maximum of 60
        // gives 0, which is raised to 1. A missing option reads as 0 and gives the fallback of 3.
        int rows = height > 0 ? Math.max(1, (height - TITLE_DP) / ROW_DP) : 3;

        NumberFormat money = money(summary);
        // The row count never exceeds the number of budgets the server sent.
        for (int i = 0; i < Math.min(rows, budgets.length()); i++) {
            JSONObject budget = budgets.optJSONObject(i);
            long amount = budget.optLong("amount");
            long spent = budget.optLong("spent");
            boolean over = spent > amount;

            // Each budget is a separate inflated row layout appended to the container in server
            // order.
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_budget_row);
            row.setTextViewText(R.id.name, budget.optString("name"));
            row.setTextViewText(R.id.left, over
                ? context.getString(R.string.widget_over, format(money, summary, spent - amount))
                : context.getString(R.string.widget_left, format(money, summary, amount - spent)));
            row.setTextColor(R.id.left, context.getColor(
                over ? R.color.widget_danger : R.color.widget_muted));
            meter(row, R.id.meter, R.id.meter_over, spent, amount);
            views.addView(R.id.rows, row);
        }

        return views;
    }

    /** The box that says what is going on when there is nothing to show. */
    private static void showMessage(RemoteViews views, Context context, String message) {
        views.setViewVisibility(R.id.content, View.GONE);
        views.setViewVisibility(R.id.message, View.VISIBLE);
        views.setTextViewText(R.id.message,
            message != null ? message : context.getString(R.string.widget_sign_in));
        views.setOnClickPendingIntent(R.id.root, open(context, "home"));
    }

    /** Fill a progress bar, flipping to its over-budget twin once the budget is blown. */
    private static void meter(RemoteViews views, int bar, int overBar, long spent, long budget) {
        boolean over = spent > budget;
        // The bar runs in tenths of a percent of the budget.
        final int max = 1000;
        // For example, 2500 spent of 10000 gives 250 of 1000. Anything past the budget is capped
        // at a full bar. A zero or negative budget shows a full bar instead of dividing by zero.
        int progress = budget <= 0 ? max : (int) Math.min(max, spent * max / budget);
        // Only one of the two bars is visible at a time, and the progress goes to that visible
        // one.
        views.setViewVisibility(bar, over ? View.GONE : View.VISIBLE);
        views.setViewVisibility(overBar, over ? View.VISIBLE : View.GONE);
        views.setProgressBar(over ? overBar : bar, max, progress, false);
    }

    /** Open the app at a path given as a URI the app's router understands. */
    static PendingIntent open(Context context, String path) {
        // The package name serves as the URI scheme, for example a path of "review" opening the
        // app's review route.
        Uri uri = Uri.parse(context.getPackageName() + "://open/" + path);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, MainActivity.class);
        // The request code comes from the path, so each path keeps its own PendingIntent, and the
        // same path is shared across widgets. FLAG_IMMUTABLE is required for PendingIntents on
        // recent Android versions.
        return PendingIntent.getActivity(context, path.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String monthName() {
        // "LLLL" gives the stand-alone full month name in the device's language.
        return new SimpleDateFormat("LLLL", Locale.getDefault()).format(new Date());
    }

    /** Format money in the summary's currency, with the currency's own number of decimals. */
    private static NumberFormat money(JSONObject summary) {
        // The number style comes from the device locale, and only the currency is taken from the
        // summary. An unknown code leaves the locale's own currency in place.
        NumberFormat money = NumberFormat.getCurrencyInstance();
        int exponent = summary.optInt("currency_exponent");
        try {
            money.setCurrency(Currency.getInstance(summary.optString("currency", "JPY")));
        } catch (IllegalArgumentException ignored) {
        }
        // The minimum and maximum are both pinned to the exponent, so a missing exponent (0)
        // prints whole units.
        money.setMinimumFractionDigits(exponent);
        money.setMaximumFractionDigits(exponent);
        return money;
    }

    private static String format(NumberFormat money, JSONObject summary, long cents) {
        // For example, 12345 with an exponent of 2 becomes 123.45 before formatting, and
        // BigDecimal keeps the shift exact.
        return money.format(BigDecimal.valueOf(cents).movePointLeft(summary.optInt("currency_exponent")));
    }
}

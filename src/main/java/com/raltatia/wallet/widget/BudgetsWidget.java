package com.raltatia.wallet.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * This month's budgets: the amount left of each, bar turning red once the budget is blown. Its
 * height decides how many to show.
 */
public class BudgetsWidget extends AppWidgetProvider {

    /**
     * Repaints both widget kinds, not only these ids. goAsync keeps the broadcast alive until the
     * thread finishes.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Widgets.refreshAll(context, goAsync());
    }

    /**
     * Repaints from the cache without a network call, so the row count follows the new height
     * right away.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        manager.updateAppWidget(id,
                Widgets.budgets(context, Api.cachedSummary(context), null, options));
    }
}

package com.raltatia.wallet.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * This month's spending at a glance: how much is gone, against the budget if there is one, and how
 * many records are waiting for review.
 */
public class MonthWidget extends AppWidgetProvider {

    /**
     * goAsync keeps the receiver alive until the background refresh calls finish().
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Widgets.refreshAll(context, goAsync());
    }
}

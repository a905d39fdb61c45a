/*
 * Paints each placed add-record widget with one fixed layout whose whole surface opens the app at
 * "add"; it needs no summary, network or sign-in.
 */
package com.raltatia.wallet.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.raltatia.wallet.R;

/** One tap from the home screen straight to the add-a-record form. */
public class NewRecordWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_new_record);
        views.setOnClickPendingIntent(R.id.root, Widgets.open(context, "add"));
        // All ids receive the same views in one call.
        manager.updateAppWidget(ids, views);
    }
}

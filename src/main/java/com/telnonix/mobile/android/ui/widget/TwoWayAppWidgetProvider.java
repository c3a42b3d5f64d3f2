package com.telnonix.mobile.android.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.telnonix.mobile.android.service.TwoWayAppWidgetService;

/**
 * The home-screen widget: each update starts the service that loads and shows the last 7 days' counters.
 */
public class TwoWayAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        context.startService(new Intent(context, TwoWayAppWidgetService.class));
    }
}

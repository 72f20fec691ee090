/*
 * Drives a home-screen widget that shows an organization name and three status icons for uplink,
 * hardware and clients. Updates arrive either as standard widget broadcasts or as the repeating
 * ACTION_AUTO_UPDATE broadcast from GoWidgetAlarm, and both paths end in onUpdate, which hands the
 * widget ids to a background task. That task builds a GoWidgetAPI for each id, reads its view
 * data, picks the light or dark layout from the current night-mode setting, maps each status
 * string to an icon and pushes the RemoteViews to AppWidgetManager. The alarm is started when the
 * widget is first enabled and cancelled once no instances remain.
 */
package com.renmetro.go;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import java.util.HashMap;

/**
 * The Go Widget is an interactive widget that should provide information
 * to the user which is essential and useful at a glance.
 */
public class GoWidget extends AppWidgetProvider {
    //region constants
    public static final String ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    //endregion

    //region lifecycle event handlers
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Boxes the ids into an Integer[]; since the task's parameter type is Integer[], execute
        // wraps this whole array as the single varargs element, which is why doInBackground reads
        // widgetIds[0].
        Integer[] appWidgetIdsObj = new Integer[appWidgetIds.length];
        for (int i = 0; i < appWidgetIds.length; i++){
            appWidgetIdsObj[i] = appWidgetIds[i];
        }
        // The API calls are blocking network requests, so the work runs on the AsyncTask
        // background thread rather than in this broadcast callback.
        new UpdateWidgetTask(context, appWidgetManager).execute(appWidgetIdsObj);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; only the custom alarm action is handled below.
        super.onReceive(context, intent);
        if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = getWidgetIds(context, appWidgetManager);
            // When the alarm fires with no widgets placed, the update is skipped.
            if (appWidgetIds.length > 0) {
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Uses the application context so the PendingIntent is not tied to the short-lived
        // receiver context.
        new GoWidgetAlarm(context.getApplicationContext()).startAlarm();
    }

    @Override
    public void onDisabled(Context context) {
        // Cancels the alarm only if no instance of this provider is still on the home screen.
        if (getWidgetIds(context).length == 0) {
            new GoWidgetAlarm(context.getApplicationContext()).stopAlarm();
        }
    }
    //endregion

    //region utility methods
    private int[] getWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        // Looks up every placed instance of this provider component within the app's package.
        return appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
    }

    private int[] getWidgetIds(Context context) {
        return getWidgetIds(context, AppWidgetManager.getInstance(context));
    }
    //endregion

    //region async class
    private class UpdateWidgetTask extends AsyncTask<Integer[], String, String> {
        //region class properties
        public Context context;
        /**
         * Shared by every widget id in one task run; each id still builds its own GoWidgetAPI and
         * repeats the requests.
         */
        public AppWidgetManager manager;
        //endregion

        //region construct
        public UpdateWidgetTask(Context context, AppWidgetManager manager) {
            this.context = context;
            this.manager = manager;
        }
        //endregion

        //region helper methods
        public void updateAppWidget(int appWidgetId) {
            // Constructing the API reads the stored session, and getViewData then performs the
            // HTTP requests, all on this background thread.
            GoWidgetAPI api = new GoWidgetAPI(context);
            HashMap<String, String> viewData = api.getViewData();
            // Chosen per update, so a night-mode change shows up on the next alarm or system
            // update.
            boolean darkModeOn = isDarkModeOn();

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), darkModeOn ? R.layout.go_widget_dark : R.layout.go_widget);

            // Update icons based on states
            // The status values are never null, because getViewData always fills all three keys. A
            // null would throw in the String switch.
            setUplinkStatusIcon(viewData.get("uplink"), views);
            setHardwareStatusIcon(viewData.get("hardware"), views);
            setClientsStatusIcon(viewData.get("clients"), views);

            // Set the organization name text
            views.setTextViewText(R.id.orgName, viewData.get("orgName"));

            // Instruct the Widget Manager to update the widget
            manager.updateAppWidget(appWidgetId, views);
        }
        //endregion

        //region implemented methods
        @Override
        protected String doInBackground(Integer[]... widgetIds) {
            // Widgets are updated one after another; a slow request delays every later id in the
            // array.
            for (Integer widgetId: widgetIds[0]) {
                updateAppWidget(widgetId);
            }
            return "Done";
        }
        //endregion

        private void setUplinkStatusIcon(String status, RemoteViews views) {
            int icon;
            // Any value other than good, alert or warning, including STATUS_NONE, falls to the
            // default neutral icon.
            switch (status) {
                case GoWidgetAPI.STATUS_GOOD:
                    icon = R.drawable.ic_uplink_good;
                    break;
                case GoWidgetAPI.STATUS_ALERT:
                    icon = R.drawable.ic_uplink_alert;
                    break;
                case GoWidgetAPI.STATUS_WARNING:
                    icon = R.drawable.ic_uplink_warning;
                    break;
                // Covers STATUS_NONE, which getViewData returns when no base URL could be built or
                // a request failed.
                default:
                    icon = R.drawable.ic_uplink;
                    break;
            }
            // The chosen icon replaces whatever image the layout declared for this view.
            views.setImageViewResource(R.id.uplink, icon);
        }

        private void setHardwareStatusIcon(String status, RemoteViews views) {
            int icon;
            // Same mapping as the uplink icon, applied to the hardware view.
            switch (status) {
                case GoWidgetAPI.STATUS_GOOD:
                    icon = R.drawable.ic_hardware_good;
                    break;
                case GoWidgetAPI.STATUS_ALERT:
                    icon = R.drawable.ic_hardware_alert;
                    break;
                case GoWidgetAPI.STATUS_WARNING:
                    icon = R.drawable.ic_hardware_warning;
                    break;
                default:
                    icon = R.drawable.ic_hardware;
                    break;
            }
            views.setImageViewResource(R.id.hardware, icon);
        }

        private void setClientsStatusIcon(String status, RemoteViews views) {
            int icon;
            // Same mapping again for the clients view; unknown statuses show the plain icon.
            switch (status) {
                case GoWidgetAPI.STATUS_GOOD:
                    icon = R.drawable.ic_clients_good;
                    break;
                case GoWidgetAPI.STATUS_ALERT:
                    icon = R.drawable.ic_clients_alert;
                    break;
                case GoWidgetAPI.STATUS_WARNING:
                    icon = R.drawable.ic_clients_warning;
                    break;
                default:
                    icon = R.drawable.ic_clients;
                    break;
            }
            views.setImageViewResource(R.id.clients, icon);
        }

        private boolean isDarkModeOn() {
            // Masks uiMode down to the night bits, so other mode flags in the same integer do not
            // affect the result.
            int nightModeFlags =
                    context.getResources().getConfiguration().uiMode &
                            Configuration.UI_MODE_NIGHT_MASK;
            // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both select the light layout.
            return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
        }

    }
    //endregion

}

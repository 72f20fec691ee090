package com.renmetro.go;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GoWidgetAlarm {
    //region constants
    private static final int ALARM_ID = 0;
    /**
     * 15 * 60 * 1000 = 900000 ms, well within int range.
     */
    private static final int INTERVAL_MILLIS = 15 * 60 * 1000; // Update every 15 minutes
    //endregion

    //region class properties
    private Context mContext;
    //endregion

    //region constructors
    public GoWidgetAlarm(Context context) {
        mContext = context;
    }
    //endregion

    //region helper methods
    public void startAlarm() {
        Intent intent = new Intent(mContext, GoWidget.class);
        intent.setAction(GoWidget.ACTION_AUTO_UPDATE);
        // CANCEL_CURRENT replaces any earlier pending intent with the same id and action. An
        // explicit mutability flag is required for apps targeting Android 12 and above.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a refresh due while asleep fires on the next wake. The
        // first trigger is immediate.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), INTERVAL_MILLIS , pendingIntent);
    }

    public void stopAlarm() {
        // Must match the intent used in startAlarm so the alarm is found and cancelled
        Intent intent = new Intent(mContext, GoWidget.class);
        intent.setAction(GoWidget.ACTION_AUTO_UPDATE);
        // The request code must also equal ALARM_ID from startAlarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
    //endregion
}

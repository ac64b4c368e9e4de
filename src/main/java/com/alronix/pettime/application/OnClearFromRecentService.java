package com.alronix.pettime.application;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alronix.pettime.utils.UI_Utils;

/**
 * Runs beside the app so that it hears when the user clears the app from the recent tasks, and
 * then signs out as leaving the app does (UI_Utils.exitApp).
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        UI_Utils.clearUserToken_ExpireTimeInPreferences(this);
        stopSelf();
    }
}

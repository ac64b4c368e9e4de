package com.alronix.pettime.application;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * The app: sets up the Facebook SDK (its app id comes from the manifest) and Firebase (its ids come
 * from the string resources) before the first screen uses them.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);
        FirebaseApp.initializeApp(this);
    }
}

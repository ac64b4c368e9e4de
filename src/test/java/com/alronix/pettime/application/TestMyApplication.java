package com.alronix.pettime.application;

/**
 * The app as Robolectric runs it in the tests (Robolectric takes "Test" + the manifest's
 * application class): MyApplication, with Retrofit told the phone it runs for. Retrofit picks its
 * platform once, by java.vm.name; on the JVM that hosts Robolectric it would hand the app's
 * enqueue() callbacks to OkHttp's threads instead of the main looper, as it does on a phone.
 * OkHttp keeps the JVM's own platform (its TLS).
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}

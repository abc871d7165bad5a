/*
 * Creates the process's single Flutter engine when the application starts and hands out that same
 * instance on every request, so the activity reuses it rather than building its own.
 */
package com.galmeza.xinque;

import android.app.Application;

import io.flutter.embedding.engine.FlutterEngine;

public class MyApplication extends Application {
    /**
     * The app's one FlutterEngine, created when the application starts.
     * MainActivity.provideFlutterEngine takes it.
     */
    private FlutterEngine flutterEngine;

    @Override
    public void onCreate() {
        super.onCreate();
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}

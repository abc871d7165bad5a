/*
 * Stand-in for the Flutter embedding's activity: at onCreate it takes the engine from
 * provideFlutterEngine and hands it to configureFlutterEngine; getFlutterEngine returns it.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** The engine this activity runs. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Provides the engine; without an override, a new one. */
    public FlutterEngine provideFlutterEngine(Context context) {
        // Flutter's FlutterActivity returns null here and its delegate then builds the engine;
        // this stub builds it directly.
        return new FlutterEngine(context);
    }

    /** Configures the engine once it is attached. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}

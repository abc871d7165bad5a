/*
 * Stand-in for the Flutter embedding's activity: at onCreate it takes the engine from p(Context)
 * and hands it to r(FlutterEngine); N() returns it.
 */
package b1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class h_2 extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = p(this);
        r(flutterEngine);
    }

    /** The engine this activity runs. */
    public FlutterEngine N() {
        return flutterEngine;
    }

    /** Provides the engine; without an override, a new one. */
    public FlutterEngine p(Context context) {
        return new FlutterEngine(context);
    }

    /** Configures the engine once it is attached. */
    public void r(FlutterEngine flutterEngine) {
    }
}

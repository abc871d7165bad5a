/*
 * Stand-in for the Flutter engine, which can't be had here: it runs no Dart code and only holds the
 * Dart executor whose messenger carries the method channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Ignores the context; Flutter's constructor starts the native engine.
     */
    public FlutterEngine(Context context) {
    }

    /** The Dart executor. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}

/*
 * Runs Shield.start with the application as soon as the process-level Application is created.
 */
package com.quarivia.app;

import android.app.Application;

public class FeigeApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Shield.start(this);
    }
}

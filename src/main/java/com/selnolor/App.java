/*
 * Starts xUtils with the application when the process starts, before any screen uses it.
 */
package com.selnolor;

import android.app.Application;

import org.xutils.x;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}

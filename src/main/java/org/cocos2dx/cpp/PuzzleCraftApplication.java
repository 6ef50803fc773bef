/*
 * Application that stores itself in a static field at creation and owns one Otto bus, built to
 * accept posts from any thread, which AppActivity registers on.
 */
package org.cocos2dx.cpp;

import android.app.Application;
import android.content.Context;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class PuzzleCraftApplication extends Application {

    private static PuzzleCraftApplication sInstance = null;

    private Bus mEventBus;

    /**
     * Null until onCreate has run.
     */
    public static PuzzleCraftApplication getAppInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        //posted from the GL thread too
        mEventBus = new Bus(ThreadEnforcer.ANY);
    }

    public Bus getEventBus() {
        return mEventBus;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }
}

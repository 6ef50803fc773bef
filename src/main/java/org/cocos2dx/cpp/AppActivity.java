/*
 * Game activity that joins the application's event bus for its lifetime and passes its create,
 * destroy and activity-result callbacks on to a list of lifecycle listeners, of which onCreate
 * adds one, the in-app purchase listener. Code on any thread can post one of the two event types
 * below: the first has its Runnable queued on the GL surface view, the second has its action run
 * on the UI thread with this activity. Registration comes in onCreate before the listeners start
 * and unregistration in onDestroy after they stop, so events they post in between reach the
 * handlers.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.inapps.InAppsLifecycleListener;
import org.cocos2dx.cpp.utils.AppLifecycle;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {

    public interface ActivityEventAction {
        void run(Activity activity);
    }

    public static class EventRunWithGLSurfaceView {
        private final Runnable mRunnable;

        public EventRunWithGLSurfaceView(Runnable runnable) {
            mRunnable = runnable;
        }
    }

    public static class EventRunWithActivity {
        private final ActivityEventAction mAction;

        public EventRunWithActivity(ActivityEventAction action) {
            mAction = action;
        }
    }

    /**
     * A new list per activity instance, so a re-created activity adds the singleton listener once,
     * not again on top of an earlier instance's entry.
     */
    private List<AppLifecycle> mAppLifecycleListeners = new ArrayList<AppLifecycle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PuzzleCraftApplication.getAppInstance().getEventBus().register(this);

        mAppLifecycleListeners.add(InAppsLifecycleListener.getInstance());
        for (AppLifecycle listener : mAppLifecycleListeners) {
            listener.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        for (AppLifecycle listener : mAppLifecycleListeners) {
            listener.onDestroy(this);
        }
        PuzzleCraftApplication.getAppInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (AppLifecycle listener : mAppLifecycleListeners) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Subscribe
    public void onRunWithGLSurfaceView(EventRunWithGLSurfaceView event) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(event.mRunnable);
    }

    @Subscribe
    public void onRunWithActivity(final EventRunWithActivity event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                event.mAction.run(AppActivity.this);
            }
        });
    }
}

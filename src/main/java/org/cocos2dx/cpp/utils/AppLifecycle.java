/*
 * Empty create, destroy and activity-result hooks that AppActivity calls on each listener it
 * holds; subclasses override only what they need.
 */
package org.cocos2dx.cpp.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AppLifecycle {

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}

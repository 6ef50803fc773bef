/*
 * Sends a caught exception to Crashlytics when the build flag USE_CRASHLYTICS is true and drops it
 * otherwise.
 */
package org.cocos2dx.cpp.utils;

import com.crashlytics.android.Crashlytics;

import org.cocos2dx.hellocpp.BuildConfig;

public class CrashlyticsUtils {

    public static void logException(Throwable throwable) {
        if (BuildConfig.USE_CRASHLYTICS) {
            Crashlytics.logException(throwable);
        }
    }
}

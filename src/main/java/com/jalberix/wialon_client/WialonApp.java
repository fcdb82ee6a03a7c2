/*
 * Keeps one Analytics for the whole application, and getAnalytics reaches it from any context
 * whose application context is a WialonApp.
 */
package com.jalberix.wialon_client;

import android.app.Application;
import android.content.Context;

import com.jalberix.wialon_client.analytics.Analytics;

public class WialonApp extends Application {
    private final Analytics mAnalytics = new Analytics();

    public static Analytics getAnalytics(Context context) {
        return ((WialonApp) context.getApplicationContext()).mAnalytics;
    }
}

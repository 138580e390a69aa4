/*
 * Stand-in for Google Analytics v3's Tracker: keeps the fields set on it and writes each hit,
 * merged with them, to Logcat unless the app opted out or runs dry. No network.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    static final String LOG_TAG = "GAV3";
    private final String trackingId;
    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker(String trackingId, GoogleAnalytics analytics) {
        this.trackingId = trackingId;
        this.analytics = analytics;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut() || analytics.isDryRunEnabled()) {
            return;
        }
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.put("&tid", trackingId);
        hit.putAll(params);
        Log.i(LOG_TAG, "hit " + hit);
    }
}

/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): send keeps the hit in memory.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final List<Map<String, String>> SENT = new ArrayList<>();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        synchronized (SENT) {
            SENT.add(hit);
        }
    }

    /** The hits sent through every tracker, oldest first. */
    public static List<Map<String, String>> sentHits() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }
}

// Stands in for the in-house event-tracking SDK (com.example.seedpoint, not published): app start and end callbacks.
package com.example.seedpoint;

public interface AppStartEndListener {
    void appStart(boolean isColdStart, long duration);

    void appEnd(long startTime, long endTime, String sessionId);

    String lastWords();
}

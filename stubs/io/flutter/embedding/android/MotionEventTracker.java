// Stands in for the Flutter engine: MotionEventTracker, which gives each tracked MotionEvent an id.
package io.flutter.embedding.android;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicLong;

public final class MotionEventTracker {
    private static MotionEventTracker instance;
    private final AtomicLong nextId = new AtomicLong();

    public static MotionEventTracker getInstance() {
        if (instance == null) {
            instance = new MotionEventTracker();
        }
        return instance;
    }

    public MotionEventId track(MotionEvent event) {
        // Unlike Flutter's tracker, the event is not stored under its id.
        return new MotionEventId(nextId.incrementAndGet());
    }

    public static class MotionEventId {
        private final long id;

        MotionEventId(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}

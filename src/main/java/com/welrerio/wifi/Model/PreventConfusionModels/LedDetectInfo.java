/*
 * Holds a detection result as a completed flag plus a list of per-bead location records, with
 * read-only getters and a toString that prints both fields.
 */
package com.welrerio.wifi.Model.PreventConfusionModels;

import java.util.List;

public class LedDetectInfo {
    public List<LedBeadImageLocData> getPoints() {
        return points;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public String toString() {
        return "LedDetectInfo{" +
                "completed=" + completed +
                ", points=" + points +
                '}';
    }

    private boolean completed;

    private List<LedBeadImageLocData> points;


}

/*
 * Pairs a string session id with a nested integer list of points; both are read-only through
 * getters, and toString prints them.
 */
package com.welrerio.wifi.Model.PreventConfusionModels;

import java.util.List;

public class LedDetectSession {
    public String getS_id() {
        return s_id;
    }

    public List<List<Integer>> getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return "LedDetectSession{" +
                "s_id='" + s_id + '\'' +
                ", point=" + point +
                '}';
    }

    private String s_id;
    private List<List<Integer>> point;
}

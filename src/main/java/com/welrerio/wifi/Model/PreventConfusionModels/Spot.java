/*
 * Turns one bead record into a center point normalized by image size, keeping the record's address
 * as the order.
 */
package com.welrerio.wifi.Model.PreventConfusionModels;

import java.util.List;

/**
 * x,y 归一化坐标值
 */
public class Spot {

    public Spot(LedBeadImageLocData data, int height, int width) {
        this.order = data.getAddress();
        // Box indices 0 and 2 feed x and 1 and 3 feed y, so box needs at least four entries; e.g.
        // box [10,20,30,60] in a 100 wide, 200 high image gives rx (30+10)/100/2=0.2 and ry
        // (60+20)/200/2=0.2.
        this.ry = ((double) (data.getBox().get(3) + data.getBox().get(1))) / height / 2d;
        this.rx = ((double) (data.getBox().get(2) + data.getBox().get(0))) / width / 2d;
    }

    public int getOrder() {
        return order;
    }

    public double getRx() {
        return rx;
    }

    public double getRy() {
        return ry;
    }

    private final int order;

    private final double rx;

    private final double ry;
}

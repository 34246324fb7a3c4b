package com.welrerio.wifi.Model.PreventConfusionModels;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcel form carries address, fake and box, so a copy rebuilt from a Parcel keeps its box.
 */
public class LedBeadImageLocData implements Parcelable {

    /**
     * Reads in the same order writeToParcel writes: address first, then fake as one byte, then
     * box.
     */
    protected LedBeadImageLocData(Parcel in) {
        address = in.readInt();
        fake = in.readByte() != 0;
        box = in.readArrayList(Integer.class.getClassLoader());
    }

    public static final Creator<LedBeadImageLocData> CREATOR = new Creator<LedBeadImageLocData>() {
        @Override
        public LedBeadImageLocData createFromParcel(Parcel in) {
            return new LedBeadImageLocData(in);
        }

        @Override
        public LedBeadImageLocData[] newArray(int size) {
            return new LedBeadImageLocData[size];
        }
    };

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public List<Integer> getBox() {
        return box;
    }

    public void setBox(List<Integer> box) {
        this.box = box;
    }

    public boolean isFake() {
        return fake;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    private int address;

    /**
     * Spot reads four entries: 0 and 2 as the x edges, 1 and 3 as the y edges.
     */
    private List<Integer> box;

    private boolean fake;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; fake is stored as 1 or 0.
        dest.writeInt(address);
        dest.writeByte((byte) (fake ? 1 : 0));
        dest.writeList(box);
    }
}

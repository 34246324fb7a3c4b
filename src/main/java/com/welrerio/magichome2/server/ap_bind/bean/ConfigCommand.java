/*
 * One configuration command with its type, command text and optional result, built from a
 * Flutter-style map or a Parcel and written back to either form; BindData holds a list of these.
 */
package com.welrerio.magichome2.server.ap_bind.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ConfigCommand implements Parcelable {
    public static final Creator<ConfigCommand> CREATOR = new Creator<ConfigCommand>() {
        @Override
        public ConfigCommand createFromParcel(Parcel in) {
            return new ConfigCommand(in);
        }

        @Override
        public ConfigCommand[] newArray(int size) {
            return new ConfigCommand[size];
        }
    };
    private int type;
    private String cmd;
    private String resultData;

    protected ConfigCommand(Parcel in) {
        type = in.readInt();
        cmd = in.readString();
        resultData = in.readString();
    }

    @SuppressWarnings("ConstantConditions")
    public ConfigCommand(Map<Object, Object> data) {
        // The casts need "type" to hold an Integer and "cmd" to be non-null: a missing type or cmd
        // throws NullPointerException, and a Long type throws ClassCastException; only resultData
        // may be missing, in which case it becomes null.
        type = (int) data.get("type");
        cmd = data.get("cmd").toString();
        resultData = data.get("resultData") != null ? data.get("resultData").toString() : null;
    }

    public String getCmd() {
        return cmd;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    Map<Object, Object> toMap() {
        Map<Object, Object> res = new HashMap<>();
        res.put("type", type);
        res.put("cmd", cmd);
        // The result goes out under the key "result", while the map constructor reads
        // "resultData".
        res.put("result", resultData);
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: type, then cmd, then resultData.
        dest.writeInt(type);
        dest.writeString(cmd);
        dest.writeString(resultData);
    }
}

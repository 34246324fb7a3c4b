/*
 * Holds the list of configuration commands and an optional device info string for one bind, and
 * converts them between Flutter-style maps and Android Parcels. The map constructor builds a
 * ConfigCommand from each entry of "configCommands", and toMap turns them back into a map of the
 * same shape. The Parcel constructor and writeToParcel carry the same two fields in the same
 * order.
 */
package com.welrerio.magichome2.server.ap_bind.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindData implements Parcelable {
    public static final Creator<BindData> CREATOR = new Creator<BindData>() {
        @Override
        public BindData createFromParcel(Parcel in) {
            return new BindData(in);
        }

        @Override
        public BindData[] newArray(int size) {
            return new BindData[size];
        }
    };
    private List<ConfigCommand> commands;
    private String deviceInfo;

    /**
     * Reads fields in the order writeToParcel writes them: the command list first, then
     * deviceInfo.
     */
    protected BindData(Parcel in) {
        commands = in.createTypedArrayList(ConfigCommand.CREATOR);
        deviceInfo = in.readString();
    }

    public BindData(Map<Object, Object> data) {
        commands = new ArrayList<>();
        // The "configCommands" list is required; if it is missing, the loop throws
        // NullPointerException, and an empty list gives no commands.
        List<Map<Object, Object>> list = (List<Map<Object, Object>>) data.get("configCommands");
        for (Map<Object, Object> command : list) {
            commands.add(new ConfigCommand(command));
        }
        // deviceInfo stays null when the key is absent, and toMap then writes null for it.
        if(data.get("deviceInfo") != null){
            deviceInfo = data.get("deviceInfo").toString();
        }
    }

    public List<ConfigCommand> getCommands() {
        return commands;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public Map<Object, Object> toMap() {
        Map<Object, Object> res = new HashMap<>();
        List<Map<Object, Object>> commandMaps = new ArrayList<>();
        for (ConfigCommand command : this.commands) {
            commandMaps.add(command.toMap());
        }
        res.put("configCommands", commandMaps);
        res.put("deviceInfo", deviceInfo);
        return res;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(commands);
        dest.writeString(deviceInfo);
    }
}

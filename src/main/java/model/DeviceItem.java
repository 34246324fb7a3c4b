/*
 * Plain public fields, changed in place by the sync code and written back through the widget
 * store.
 */
package model;

import android.net.Uri;

import java.util.List;

/**
 * One item placed on a home-screen widget (1 device, 2 group, 3 scene), as the configuration
 * screen saves it and the widget shows and switches it. online, on and entityType come from the
 * cloud on each sync.
 */
public class DeviceItem {
    public int widgetId;
    public int type;
    public long id;
    public long homeId;
    public int position;
    public String displayName;
    public String name;
    public String imageUrl;
    public boolean anyOn;
    public boolean allOn;
    public List<Long> memberIds;
    public boolean online;
    public boolean on;
    public String entityType;

    /**
     * The cache file name of an image: the last segment of its URL's path, which holds the
     * image's hash for the bundled ones.
     */
    public static String toFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}

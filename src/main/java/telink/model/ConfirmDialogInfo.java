/*
 * Holds a confirmation dialog's title and content, plus whether the local device should be
 * removed, either read from a parameter map or passed in directly.
 */
package telink.model;

import java.util.Map;

/**
 * confirm dialog params
 */

public class ConfirmDialogInfo {
    private boolean needRemoveLocalDevice;

    private String title;

    private String content;

    public ConfirmDialogInfo(Map<Object, Object> params){
        // All three keys must be present: the boolean cast unboxes, and toString is called on
        // title and content, so a missing entry throws NullPointerException.
        this.needRemoveLocalDevice = (boolean)params.get("needRemoveLocalDevice");
        this.title = params.get("title").toString();
        this.content = params.get("content").toString();
    }

    public ConfirmDialogInfo(boolean needRemoveLocalDevice, String title, String content) {
        this.needRemoveLocalDevice = needRemoveLocalDevice;
        this.title = title;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public boolean isNeedRemoveLocalDevice() {
        return needRemoveLocalDevice;
    }
}

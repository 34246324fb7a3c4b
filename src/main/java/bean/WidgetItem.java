/*
 * Immutable row for the widget configuration list, read through its three getters. The id is kept
 * as a string for every type.
 */
package bean;

/**
 * One row of the widget configuration list: its type (0 home, 1 device, 2 group, 3 scene), text
 * and id. The list keeps the same object for a row, so identity is equality.
 */
public class WidgetItem {
    private final int type;
    private final String text;
    private final String id;

    public WidgetItem(int type, String text, String id) {
        this.type = type;
        this.text = text;
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public String getId() {
        return id;
    }
}

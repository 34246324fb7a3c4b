/*
 * Plain holder of a listed scene. displayName starts out equal to name, and imageUrl holds the
 * address of its picture.
 */
package app.model;

/**
 * A scene of a home, as the cloud lists it, with its picture's URL.
 */
public class SceneItem {
    public long id;
    public String name;
    public String displayName;
    public String imageUrl;

    public SceneItem(long id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.displayName = name;
        this.imageUrl = imageUrl;
    }
}

/*
 * Plain holder of a home's id and name.
 */
package app.model;

/**
 * A home of the user, as the cloud lists it.
 */
public class HomeItem {
    public long id;
    public String name;

    public HomeItem(long id, String name) {
        this.id = id;
        this.name = name;
    }
}

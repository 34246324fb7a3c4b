/*
 * Supplies the class that navigation opens as a device type's own settings page.
 */
package settings;

/**
 * A device type that has its own native settings page (NativeNavigationUtil).
 */
public interface SettingPageProvider {
    Class<?> getSettingPageClass();
}

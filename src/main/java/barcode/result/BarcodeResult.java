/*
 * A read-only view of one decoded barcode, layered on ML Kit's BarcodeSource. It exposes format
 * and value-type codes, raw and display text, raw bytes, position in the image, and one typed
 * accessor for each kind of structured payload.
 */
package barcode.result;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

public interface BarcodeResult extends BarcodeSource {
    int getFormat();

    int getValueType();

    String getRawValue();

    String getDisplayValue();

    byte[] getRawBytes();

    Rect getBoundingBox();

    Point[] getCornerPoints();

    Barcode.DriverLicense getDriverLicense();

    Barcode.CalendarEvent getCalendarEvent();

    Barcode.ContactInfo getContactInfo();

    Barcode.Email getEmail();

    Barcode.GeoPoint getGeoPoint();

    Barcode.WiFi getWifi();

    Barcode.Phone getPhone();

    Barcode.Sms getSms();

    Barcode.UrlBookmark getUrl();
}

package barcode.result;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Read-only view of one decoded barcode. Structured content has one typed getter per value type.
 */
public interface BarcodeResult {
    int getFormat();

    int getValueType();

    String getRawValue();

    String getDisplayValue();

    byte[] getRawBytes();

    Rect getBoundingBox();

    Point[] getCornerPoints();

    lb.a_2.e_2 getDriverLicense();

    lb.a_2.c_2 getCalendarEvent();

    lb.a_2.d_2 getContactInfo();

    lb.a_2.f_2 getEmail();

    lb.a_2.g_2 getGeoPoint();

    lb.a_2.l_2 getWifi();

    lb.a_2.i_2 getPhone();

    lb.a_2.j_2 getSms();

    lb.a_2.k_2 getUrl();
}

/*
 * Receives the outcome of one geocode lookup: either a parsed result or a failure message.
 */
package com.welrerio.magichome2.flutter.mapbox.mapHttpManager;

import com.welrerio.magichome2.flutter.mapbox.bean.GeocodeResult;

public interface IGeocodeResultListener {

    void onSuccess(GeocodeResult result);


    void onFailure(String msg);
}

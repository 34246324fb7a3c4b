package com.welrerio.wifi.flutter.bean;

/**
 * What a picker page is opened with; FlutterUtil sends it as the route's JSON params.
 */
public class PickerParams {
}

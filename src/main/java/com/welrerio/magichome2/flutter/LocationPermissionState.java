package com.welrerio.magichome2.flutter;

enum LocationPermissionState {
    READY,
    ACCESS,
    COMPLETE
}

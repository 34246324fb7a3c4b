/*
 * Opens the Flutter page "110/productsListPage" through the shared splash route.
 */
package com.welrerio.magichome2.flutter;

/**
 * 恢复出厂设置
 */
public class ResetDeviceHelpActivity extends NewFlutterEngineActivity {

    @Override
    String getPageName() {
        return "110/productsListPage";
    }

}

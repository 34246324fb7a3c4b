package com.welrerio.wifi.flutter.bean;

//设备通讯通道
public enum CommunicationChannels {
    TCP,//WIFI
    HTTP,
    BLE,//蓝牙
    MQTT,
    BROADCAST_BLUETOOTH,
    TLK_MESH,//TLK Mesh
    SIG_MESH//Sig Mesh
    ;

}

package com.welrerio.magichome2.server.could_push.bean;

/**
 * Extra push settings held by AliCloudPushUtil; nothing sets or reads them yet.
 */
public class PushExtraParam {
}

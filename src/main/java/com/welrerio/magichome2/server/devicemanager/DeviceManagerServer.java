package com.welrerio.magichome2.server.devicemanager;

/**
 * A device manager plugin whose commands come through MagicHome2SendCommand.
 */
public interface DeviceManagerServer extends CommandHandler {
}

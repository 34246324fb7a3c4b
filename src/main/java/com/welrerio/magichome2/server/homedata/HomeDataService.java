/*
 * Service key under which HomeDataServerImp registers itself as a CommandHandler.
 */
package com.welrerio.magichome2.server.homedata;

import service.CommandHandler;

public interface HomeDataService extends CommandHandler {
}

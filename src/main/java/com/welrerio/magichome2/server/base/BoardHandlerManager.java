package com.welrerio.magichome2.server.base;

import com.welrerio.hagallbjarkan.handler.BaseHandler;

import service.CommandHandler;

/**
 * Service interface that DisBoardServer registers so other code can attach scan handlers. Both
 * calls throw until the server has an application context.
 */
public interface BoardHandlerManager extends CommandHandler {
    /**
     * Add dis board handler into dis board and start scanning.
     * It does nothing if the handler has been added already.
     *
     * @param handler dis board handler
     */
    void addHandler(BaseHandler handler);

    /**
     * Remove dis board handler from the list.
     * If the list is empty finally,
     * it will stop scanning
     *
     * @param handler dis board handler
     */
    void removeHandler(BaseHandler handler);
}

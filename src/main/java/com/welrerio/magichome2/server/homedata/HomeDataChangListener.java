/*
 * Empty type with no methods; HomeDataServerImp only stores instances in its listener list.
 */
package com.welrerio.magichome2.server.homedata;

public interface HomeDataChangListener {
}

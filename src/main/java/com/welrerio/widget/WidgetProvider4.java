/*
 * Reuses WidgetProvider unchanged; getClass() calls there return this subclass.
 */
package com.welrerio.widget;

public class WidgetProvider4 extends WidgetProvider {
}

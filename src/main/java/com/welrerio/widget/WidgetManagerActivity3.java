/*
 * Inherits WidgetManagerActivity's whole configuration screen and adds nothing of its own.
 */
package com.welrerio.widget;

public class WidgetManagerActivity3 extends WidgetManagerActivity {
}

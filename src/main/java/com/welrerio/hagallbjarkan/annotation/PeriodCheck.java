/*
 * Kept at run time so reflection can find it on methods; the period is its only, required element.
 */
package com.welrerio.hagallbjarkan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument handler method that DisBoard runs every {@link #milliseconds()} ms.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PeriodCheck {
    int milliseconds();
}

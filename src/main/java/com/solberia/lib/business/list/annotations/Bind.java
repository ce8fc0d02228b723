/*
 * Marks a field, readable through reflection at runtime, with int targets, classes and a
 * skipAutoBinding flag defaulting to false.
 */
package com.solberia.lib.business.list.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bind {
    int[] to();
    Class[] on();
    boolean skipAutoBinding() default false;
}

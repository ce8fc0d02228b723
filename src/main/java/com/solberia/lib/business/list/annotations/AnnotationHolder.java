/*
 * Carries a single package-private field name string, null until assigned.
 */
package com.solberia.lib.business.list.annotations;

public class AnnotationHolder {
     String fieldname;
}

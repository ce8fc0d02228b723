/*
 * Pairs a string value with an int offset; Place.containTerm compares against the value.
 */
package com.solberia.google.apis.commons.models;

import java.io.Serializable;

public class Term implements Serializable{
    public int offset;
    public String value;
}

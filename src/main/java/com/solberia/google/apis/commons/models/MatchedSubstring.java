/*
 * Stores a length and an offset in two private int fields.
 */
package com.solberia.google.apis.commons.models;

import java.io.Serializable;

public class MatchedSubstring implements Serializable
{

    private int length;
    private int offset;

}

/*
 * Contract for guestbook items: each one gives a type code and a timestamp.
 */
package com.rentetia.app.dto;

public interface IGuestbookObj {

    int getType();

    long getTimestamp();
}

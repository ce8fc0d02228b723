/*
 * StaticNotification subclass that adds no fields or behaviour.
 */
package com.rentetia.app.models;

public class StaticNotificationMsg extends StaticNotification {

}

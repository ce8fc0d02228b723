/*
 * GlanceUser subclass that adds no fields or behaviour.
 */
package com.rentetia.app.models;

public class GlancerFbFriend extends GlanceUser {

}

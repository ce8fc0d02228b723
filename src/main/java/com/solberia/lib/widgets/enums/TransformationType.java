package com.solberia.lib.widgets.enums;

/**
 * How a widget reshapes the pictures it loads.
 */
public enum TransformationType {
    /** Cropped to a circle. */
    circle
}

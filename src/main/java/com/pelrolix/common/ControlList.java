/*
 * Declares an empty class with no fields or methods.
 */
package com.pelrolix.common;

public class ControlList {
}

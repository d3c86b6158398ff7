/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.jalravia.enduro;

public abstract class AbstractMarkerY {}

/*
 * Empty abstract class with no fields, methods or constructors declared.
 */
package com.jalravia.enduro.lib;

public abstract class ReservedMarkerTwo {

}

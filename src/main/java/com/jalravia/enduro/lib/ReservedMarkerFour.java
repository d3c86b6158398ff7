/*
 * Empty abstract class; it declares no members beyond its type.
 */
package com.jalravia.enduro.lib;

public abstract class ReservedMarkerFour {

}

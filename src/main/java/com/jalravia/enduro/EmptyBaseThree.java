/*
 * Abstract class with no members, adding nothing to subclasses beyond Object.
 */
package com.jalravia.enduro;

public abstract class EmptyBaseThree {

}

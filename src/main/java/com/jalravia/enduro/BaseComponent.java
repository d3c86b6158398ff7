/*
 * Empty abstract base type with no fields or methods.
 */
package com.jalravia.enduro;

public abstract class BaseComponent {

}

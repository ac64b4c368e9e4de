/*
 * Abstract callback type whose subclasses supply the body of call.
 */
package com.alronix.pettime.view;

public abstract class ShowDialog {

    public abstract void call();
}

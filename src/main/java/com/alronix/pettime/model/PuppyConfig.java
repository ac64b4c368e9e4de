/*
 * Two-field settings holder; isDebug is a boxed Boolean, so it stays null until set.
 */
package com.alronix.pettime.model;

public class PuppyConfig {

	public Boolean isDebug;
	public String altUri;

	@Override
	public String toString() {
		return "PuppyConfig [isDebug=" + isDebug + ", altUri=" + altUri + "]";
	}

}

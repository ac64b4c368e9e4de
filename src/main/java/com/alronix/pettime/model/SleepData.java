/*
 * Mutable sleep state: the two flags default to false and num to 0; toString prints all three.
 */
package com.alronix.pettime.model;

public class SleepData {

	public boolean heavesleep = false;
	public boolean lightsleep = false;
	public int num = 0;

	@Override
	public String toString() {
		return "SleepData [heavesleep=" + heavesleep + ", lightsleep="
				+ lightsleep + ", num=" + num + "]";
	}

}

/*
 * Serializable pairing of a title with a list of UserBag entries; toString prints both.
 */
package com.alronix.pettime.model;

import java.io.Serializable;
import java.util.List;

public class RealPrizeData implements Serializable {

	private static final long serialVersionUID = 6904023998040551590L;

	public String title;
	public List<UserBag> data;

	@Override
	public String toString() {
		return "RealPrizeData [title=" + title + ", data=" + data + "]";
	}

}

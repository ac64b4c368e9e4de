/*
 * Serializable pair of a group title and its list of UserBag vouchers. RealPrizeGroupAdapter reads
 * it to build one titled row with a nested voucher list.
 */
package com.alronix.pettime.adapter;

import com.alronix.pettime.model.UserBag;

import java.io.Serializable;
import java.util.List;

public class RealPrizeGroupData implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the class's fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 6904023998040551590L;
	public String title;
	public List<UserBag> userBagList;
	
	public RealPrizeGroupData(String title, List<UserBag> userBagList) {
		super();
		this.title = title;
		this.userBagList = userBagList;
	}

	@Override
	public String toString() {
		return "RealPrizeGroupData [title=" + title + ", data=" + userBagList + "]";
	}


}

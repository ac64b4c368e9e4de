/*
 * Holds one record of two strings, returnString and returnData, with the inherited result and
 * client; toString prints only that record.
 */
package com.alronix.pettime.model;

public class RandomChestDataResult extends BaseResult {

	public RandomChestData data;

	@Override
	public String toString() {
		return "RandomChestDataResult [data=" + data + "]";
	}

	public class RandomChestData {
		public String returnString;
		public String returnData;

		@Override
		public String toString() {
			return "RandomChestData [returnString=" + returnString
					+ ", returnData=" + returnData + "]";
		}
	}

}

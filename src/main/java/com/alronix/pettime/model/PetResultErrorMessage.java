/*
 * Reads the JSON "data" value as a plain String into message; toString labels it
 * PetResultErrorMsg.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

public class PetResultErrorMessage extends BaseResult {

	@SerializedName("data")
	public String message;

	@Override
	public String toString() {
		return "PetResultErrorMsg [message=" + message + "]";
	}

}

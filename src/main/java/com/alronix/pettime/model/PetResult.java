/*
 * Holds one pet record read from the JSON "data" key, with the inherited result and client;
 * PetListResult reuses its PetData for lists.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PetResult extends BaseResult {

	@SerializedName("data")
	public PetData petData;

	@Override
	public String toString() {
		return "PetResult [petData=" + petData + "]";
	}

	/**
	 * Every field is a String, numeric ones such as weight included; toString prints all of them,
	 * did_no in encrypted form.
	 */
	public class PetData implements Serializable {
		private static final long serialVersionUID = 4760487445293781908L;

		public String id;
		public String name;
		public String sex;
		public String weight;
		public String pet_type_id;
		public String detail;
		public String isActive;
		public String avatarPath;
		public String birthday;
		public String ligation;
		public String did_no;
		public String user_id;
		public String createdAt;
		public String updatedAt;

		@Override
		public String toString() {
			// did_no goes through DS.getEncryptStrForDebug, so logs show Base64 DES ciphertext, or
			// an empty string when did_no is null, rather than the raw value.
			return "PetData{" +
					"id='" + id + '\'' +
					", name='" + name + '\'' +
					", sex='" + sex + '\'' +
					", weight='" + weight + '\'' +
					", pet_type_id='" + pet_type_id + '\'' +
					", detail='" + detail + '\'' +
					", isActive='" + isActive + '\'' +
					", avatarPath='" + avatarPath + '\'' +
					", birthday='" + birthday + '\'' +
					", ligation='" + ligation + '\'' +
					", did_no='" + DS.getEncryptStrForDebug(did_no) + '\'' +
					", user_id='" + user_id + '\'' +
					", createdAt='" + createdAt + '\'' +
					", updatedAt='" + updatedAt + '\'' +
					'}';
		}
	}

}

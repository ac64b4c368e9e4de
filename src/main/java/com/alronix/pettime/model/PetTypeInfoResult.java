/*
 * Holds a list of pet type records, each a flat set of String fields, alongside the inherited
 * result and client.
 */
package com.alronix.pettime.model;

import java.util.List;

public class PetTypeInfoResult extends BaseResult {

	public List<PetTypeData> data;

	@Override
	public String toString() {
		return "PetTypeInfoResult [data=" + data + "]";
	}

	/**
	 * Non-static inner class, so creating one with new needs a PetTypeInfoResult instance.
	 */
	public class PetTypeData {
		public String id;
		public String numType;
		public String type;
		public String breed;
		public String origin;
		public String name;
		public String use;
		public String age;
		public String weight;
		public String height;
		public String coat;
		public String note;
		public String avatarPath;
		public String isActive;
		public String createdAt;
		public String updatedAt;

		@Override
		public String toString() {
			// numType is printed without quotes, unlike the other String fields, so a null shows
			// as null and a value as bare text.
			return "PetTypeData{" +
					"id='" + id + '\'' +
					", numType=" + numType +
					", type='" + type + '\'' +
					", breed='" + breed + '\'' +
					", origin='" + origin + '\'' +
					", name='" + name + '\'' +
					", use='" + use + '\'' +
					", age='" + age + '\'' +
					", weight='" + weight + '\'' +
					", height='" + height + '\'' +
					", coat='" + coat + '\'' +
					", note='" + note + '\'' +
					", avatarPath='" + avatarPath + '\'' +
					", isActive='" + isActive + '\'' +
					", createdAt='" + createdAt + '\'' +
					", updatedAt='" + updatedAt + '\'' +
					'}';
		}
	}
}

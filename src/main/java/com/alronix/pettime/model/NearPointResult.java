/*
 * Holds a list of nearby points, each pairing address details with a coordinate and several ids,
 * on top of the inherited result and client fields.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NearPointResult extends BaseResult {

	public List<NearPointData> data;

	@Override
	public String toString() {
		return "NearPointResult [data=" + data + "]";
	}

	public class NearPointData implements Serializable {
		private static final long serialVersionUID = -6428356185034027628L;

		public String id;
		public String name;
		public String address;
		public String district;
		public String zipcode;
		/**
		 * Gson reads the JSON key "long" into longitude, since long is a Java keyword and cannot
		 * be a field name; without the annotation Gson would look for a key named longitude.
		 */
		@SerializedName("long")
		public double longitude; // 要加SerializedName
		/**
		 * Maps the key "lat" to latitude; a missing key leaves the default 0.0.
		 */
		@SerializedName("lat")
		public double latitude;
		public String chest_id;
		public String chest_num;
		public String group_id;
		public String company_id;
		public String isActive;
		public String createdAt;
		public String updatedAt;

		@Override
		public String toString() {
			return "NearPointData{" +
					"id='" + id + '\'' +
					", name='" + name + '\'' +
					", address='" + address + '\'' +
					", district='" + district + '\'' +
					", zipcode='" + zipcode + '\'' +
					", longitude=" + longitude +
					", latitude=" + latitude +
					", chest_id='" + chest_id + '\'' +
					", chest_num='" + chest_num + '\'' +
					", group_id='" + group_id + '\'' +
					", company_id='" + company_id + '\'' +
					", isActive='" + isActive + '\'' +
					", createdAt='" + createdAt + '\'' +
					", updatedAt='" + updatedAt + '\'' +
					'}';
		}
	}

}

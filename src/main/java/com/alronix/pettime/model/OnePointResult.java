/*
 * Holds a single point record as the data field, next to the inherited result and client; toString
 * prints only that record.
 */
package com.alronix.pettime.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OnePointResult extends BaseResult {

	public OnePointData data;

	@Override
	public String toString() {
		return "OnePointResult [data=" + data + "]";
	}

	public class OnePointData implements Serializable {
		private static final long serialVersionUID = 8686807648001201383L;

		/**
		 * The JSON key "id" fills point_pk; likewise "long" and "lat" fill the two doubles, which
		 * stay 0.0 when the keys are absent.
		 */
		@SerializedName("id")
		public String point_pk;

		@SerializedName("long")
		public double longitude;
		@SerializedName("lat")
		public double latitude;

		public String range;
		public String groupby;
		public String from_where;

		@Override
		public String toString() {
			return "OnePointData{" +
					"point_pk='" + point_pk + '\'' +
					", longitude=" + longitude +
					", latitude=" + latitude +
					", range='" + range + '\'' +
					", groupby='" + groupby + '\'' +
					", from_where='" + from_where + '\'' +
					'}';
		}
	}

}

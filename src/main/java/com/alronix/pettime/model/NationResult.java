/*
 * Holds a list of nation records, each with id, name, iso2, iso3 and timestamps, alongside the
 * inherited result and client.
 */
package com.alronix.pettime.model;

import java.util.List;

public class NationResult extends BaseResult {

	public List<NationData> data;

	@Override
	public String toString() {
		return "NationResult [data=" + data + "]";
	}

	/**
	 * Non-static inner class; creating one outside NationResult needs an enclosing NationResult
	 * instance.
	 */
	public class NationData {
		public String createdAt;
		public String updatedAt;
		public String id;
		public String name;
		public String iso2;
		public String iso3;

		@Override
		public String toString() {
			return "NationData [createdAt=" + createdAt + ", updatedAt="
					+ updatedAt + ", id=" + id + ", name=" + name + ", iso2="
					+ iso2 + ", iso3=" + iso3 + "]";
		}
	}

}

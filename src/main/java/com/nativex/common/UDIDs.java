/*
 * A list of identifier entries, each a type/value pair that Gson writes under the keys "Type" and
 * "Value". addUDID builds and appends entries, and equals compares two lists entry by entry.
 */
package com.nativex.common;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UDIDs extends ArrayList<UDIDs.UDID> {

	private static final long	serialVersionUID	= 1L;

	public void addUDID(final String key, final String value) {
		// A null value adds nothing, so the list can end up shorter than the number of addUDID
		// calls.
		if (value != null) {
			final UDID udid = new UDID();
			udid.type = key;
			udid.value = value;
			this.add(udid);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UDIDs) {
			UDIDs other = (UDIDs)obj;
			if (other.size() != size()) {
				return false;
			}
			else {
				// Order matters here: entry i is matched only with entry i, so the same pairs in a
				// different order compare unequal.
				for (int i = 0; i < size(); i++) {
					if (!other.get(i).equals(this.get(i))) {
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}
	
	public class UDID {
		@SerializedName("Type")
		private String type;
		
		@SerializedName("Value")
		private String value;

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof UDID) {
				UDID udid = (UDID)obj;
				if (udid.type.equals(this.type) &&
					udid.value.equals(this.value)) {
					return true;
				}
			}
			return false;
		}
	}
}

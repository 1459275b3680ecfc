/*
 * Names the three version parts that can be incremented, each mapped to a lowercase string;
 * getFromStringValue needs an exact match and throws IllegalArgumentException otherwise.
 */
package ch.dunes.util;

public enum VersionIncrement {

	MAJOR("major"),
	MINOR("minor"),
	SUBMINOR("subminor");

	private String name;

	VersionIncrement(String name) {
		this.name = name;
	}

	public String getStringValue() {
		return name;
	}

	public static VersionIncrement getFromStringValue(String value) {
		for (VersionIncrement versionIncrement : VersionIncrement.values()) {
			if (versionIncrement.getStringValue().equals(value)) {
				return versionIncrement;
			}
		}
		throw new IllegalArgumentException("Cannot find a version increment for the string value: " + value);
	}
}

package fr.unice.bioinfo.allonto.datamodel;

/**
 * A literal. It has no arcs of its own, and two string values with the same text are equal.
 */
public class StringValue extends Entity {

	private String value;

	public StringValue() {
	}

	public StringValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof StringValue))
			return false;
		String other = ((StringValue) obj).getValue();
		return value == null ? other == null : value.equals(other);
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		return value;
	}
}

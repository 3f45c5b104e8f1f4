package si.quasara.blagajna.common.data;

/**
 * A course of a meal: its position, from 0, in the global settings' list of courses, and its name.
 */
public class Course {

	private final int ordinal;

	private final String name;

	public Course(int ordinal, String name) {
		this.ordinal = ordinal;
		this.name = name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}

package si.quasara.blagajna.inventory.data;

/**
 * A note written to an inventory revision for one department; stored as JSON in the revision.
 */
public class Note {

	private Long departmentId;

	private String value;

	public Note() {
	}

	public Note(Long departmentId, String value) {
		this.departmentId = departmentId;
		this.value = value;
	}

	public Long getDepartmentId() {
		return departmentId;
	}

	public String getValue() {
		return value;
	}
}

package si.quasara.blagajna.printer.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedAndDescribedEntity;

/**
 * A printer known by name, to which orders of a preparation point are sent.
 */
@Entity
public class Printer extends NamedAndDescribedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	protected Printer() {
	}

	public Printer(String name, String description) {
		super(name, description);
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}

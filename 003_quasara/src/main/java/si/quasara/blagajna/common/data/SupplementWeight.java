/*
 * Persists a named, described supplement weight as an integer.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedAndDescribedEntity;

/**
 * A named weight of a supplement.
 */
@Entity
public class SupplementWeight extends NamedAndDescribedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * A primitive int, so it is never null; the JPA constructor leaves it at 0 until loaded.
	 */
	@Basic(optional = false)
	private int weight;

	protected SupplementWeight() {
	}

	/**
	 * The name and description go to NamedAndDescribedEntity.
	 */
	public SupplementWeight(String name, String description, int weight) {
		super(name, description);
		this.weight = weight;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}

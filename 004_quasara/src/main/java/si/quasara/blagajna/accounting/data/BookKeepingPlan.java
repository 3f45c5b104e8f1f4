package si.quasara.blagajna.accounting.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A named bookkeeping plan: the accounts its entries book to. Only active plans are shown where an
 * account is used.
 */
@Entity
public class BookKeepingPlan extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition="int4")
	private Long id;

	@Column(nullable=false)
	private String name;

	private boolean active;

	@OneToMany(mappedBy="bookKeepingPlan", cascade=CascadeType.ALL)
	private Set<BookKeepingPlanEntry> entries = new HashSet<BookKeepingPlanEntry>();

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}

/*
 * A named category for attachments, stored with the set of targets it may be used for.
 * AttachmentTypeDAO.findAll filters on that set.
 */
package si.quasara.blagajna.attachment.data;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;

import si.quasara.common.data.NamedAndDescribedEntity;

@Entity
@Table(name="attachment_types")
public class AttachmentType extends NamedAndDescribedEntity {
	
	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition="int4")
	private Long id;
	
	/**
	 * Each target becomes one row in attachment_type_targets and is stored by enum name, not
	 * ordinal. Because it is a Set, adding the same target twice keeps a single entry.
	 */
	@CollectionOfElements
	@JoinTable(name="attachment_type_targets",
		joinColumns = @JoinColumn(name="attachment_type_id")
	)
	@Enumerated(EnumType.STRING)
	@Column(name="target", nullable=false)
	private Set<AttachmentTarget> targets = new HashSet<AttachmentTarget>();
	
	/**
	 * This returns the live set, so adding to it or removing from it changes what is persisted.
	 */
	public Set<AttachmentTarget> getTargets() {
		return targets;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

}

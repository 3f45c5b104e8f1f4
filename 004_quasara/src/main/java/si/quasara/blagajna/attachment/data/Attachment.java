/*
 * A stored file attachment that has a name, an optional type and a creation time. The file bytes
 * live in a separate BinaryEntity that is created with the attachment and cascaded with it. Calls
 * to save or load the content pass straight through to that BinaryEntity. Every name set through
 * setName must contain a dot, and the extension taken from it is used for temporary copies.
 */
package si.quasara.blagajna.attachment.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BinaryEntity;
import si.quasara.common.BusinessException;
import si.quasara.common.data.NamedAndDescribedEntity;
import si.quasara.common.util.FileUtils;

@Entity
@Table(name="attachments")
public class Attachment extends NamedAndDescribedEntity {
	
	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;
	
	/**
	 * The field is set when the object is constructed, so a new attachment is stamped with the
	 * moment it was created in memory.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTimestamp = new Date();
	
	@ManyToOne
	@JoinColumn(name="type_id")
	private AttachmentType type;
	
	/**
	 * The BinaryEntity is created eagerly, so a new attachment is never without content storage.
	 * CascadeType.ALL persists and removes it together with the attachment.
	 */
	@ManyToOne(optional=false, cascade={CascadeType.ALL})
	private BinaryEntity binaryEntity = new BinaryEntity();
		
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}
	
	public AttachmentType getType() {
		return type;
	}
	
	public void setType(AttachmentType type) {
		this.type = type;
	}
	
	/**
	 * The full name is the prefix and the extension is the suffix. For "report.pdf" this gives a
	 * file named like "report.pdf12345.pdf". File.createTempFile rejects a prefix shorter than
	 * three characters.
	 */
	public File saveToTempFile() throws IOException {
		File file = File.createTempFile(getName(), getExtension());
		saveToDisk(file);
		return file;
	}
	
	public void saveToDisk(File file) throws IOException {
		binaryEntity.saveToDisk(file);
	}
	
	public void loadFromDisk(File file) throws FileNotFoundException {
		binaryEntity.loadFromDisk(file);
	}	
	
	/**
	 * The result keeps the dot and uses only the last one, so "a.tar.gz" gives ".gz". A name with
	 * no dot makes substring throw, because lastIndexOf returns -1.
	 */
	public String getExtension() {
		return getName().substring(getName().lastIndexOf('.'));
	}
	
	public long getSize() {
		return binaryEntity.getSize();
	}
	
	public String getHumanReadableSize() {
		return FileUtils.getHumanReadableFileSize(getSize());
	}
	
	@Override
	public void setName(String name) {
		if (!name.contains(".")) {
			throw new BusinessException(I18n.i18n("Attachment.NoExtensionsException", "Filename must consist of name and extension"));
		}
		super.setName(name);
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
}

/*
 * Base for persisted documents: it supplies an id, a number, document and edit timestamps, a
 * cancelled flag, a description and a print counter, and orders documents by their number. cancel
 * and restore flip the flag and refuse a repeated call. Subclasses supply the title and may
 * override affectsInventory, which is false here. documentPrinted writes the print count straight
 * to the database in a session of its own.
 */
package si.quasara.blagajna.document.data;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.data.Entity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;

@MappedSuperclass
public abstract class Document extends Entity implements Comparable<Document>
{
	@Id
	@GeneratedValue(generator="mggenerator")
	private Long id;

	@Type(type="si.quasara.blagajna.order.data.DocumentNumberUserType")
	@Column(length=40, nullable=false)
	private DocumentNumber number;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable=false)
	@I18nName("Document date/time")
	private Date documentTimestamp;

	
	@Basic
	private boolean cancelled;

	@Temporal(TemporalType.TIMESTAMP)
	private Date editedTimestamp;

	/**
	 * Normal saves never insert or update this column; only the UPDATE query in
	 * documentPrintedInternal changes it, so the initial 0 is not written.
	 */
	@Basic
	@Column(insertable=false, updatable=false)
	private Integer printCount = 0;

	@Basic
	private String description;
	
	public Document()
	{
		// Hibernate's field access overwrites this timestamp when a document is loaded; new
		// documents default to the current time.
		setDocumentTimestamp(new Date());
	}
	public Document(Date documentTimestamp, Date editedTimestamp)
	{
		setDocumentTimestamp(documentTimestamp);
		setEditedTimestamp(editedTimestamp);
	}

	public DocumentNumber getNumber() {
		if (number != null) {
			// keep the number's cancelled flag in sync with the document
			number.setCancelled(isCancelled());
		}
		return number;
	}



	public void setNumber(DocumentNumber number)
	{
		this.number = number;
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public final void cancel()
	{
		cancel(null);
	}
	
	/**
	 * A second call throws IllegalStateException, so callers must check isCancelled first.
	 */
	public void cancel(String reason)
	{
		if (isCancelled())
		{
			throw new IllegalStateException("Document " + this + " is already cancelled!");
		}
		
		cancelled = true;
	}

	
	public void restore()
	{
		if (!isCancelled())
		{
			throw new IllegalStateException("Only cancelled documents can be restored (document " + this + " is not cancelled!)");
		}
		
		cancelled = false;
	}
	
	public Date getDocumentTimestamp() {
		return documentTimestamp;
	}

	public void setDocumentTimestamp(Date documentTimestamp) {
		this.documentTimestamp = documentTimestamp;
	}

	public Date getEditedTimestamp()
	{
		return editedTimestamp;
	}

	public void setEditedTimestamp(Date editedTimestamp)
	{
		this.editedTimestamp = editedTimestamp;
	}
	
	public int getPrintCount() {
        return printCount == null ? 0 : printCount;
    }

	/**
	 * Increase number of copies of this document printed and persist this data to the db.
	 */
	public final void documentPrinted() {
        // Works in a session it opens and always closes, separate from any session the caller
        // holds.
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                documentPrintedInternal(session);
                tx.commit();
            } finally {
                // Still active here only if commit was never reached, e.g. when the update threw,
                // so the rollback covers just that case.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } finally {
            session.close();
        }
    }

	/**
	 * Increments the stored print count with an update query and syncs the in-memory value.
	 */
    protected void documentPrintedInternal(final Session session) {
        // Uses the class's full name as the entity and concatenates the id into the query, so the
        // document must already have an id. coalesce turns a null count into 0 before adding 1.
        session.createQuery("UPDATE " + getClass().getName() +
                " SET printCount = coalesce(printCount, 0) + 1 " +
                "WHERE id=" + getId()).executeUpdate();

        // The field cannot be written through the entity, so memory is matched by hand: a count of
        // 2 becomes 3 both in the row and here.
        printCount = getPrintCount() + 1; // directly sync DB value
    }

    public abstract String getDocumentTitle();
	
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * Ordering uses the number only and throws NullPointerException when this document has none;
	 * reading the other's number also syncs its cancelled flag.
	 */
	public int compareTo(Document o)
	{
		return number.compareTo(o.getNumber());
	}
	public Long getId()
	{
		return id;
	}
	public void setId(Long id)
	{
		this.id = id;
	}
	public boolean affectsInventory()
	{
		return false;
	}
}

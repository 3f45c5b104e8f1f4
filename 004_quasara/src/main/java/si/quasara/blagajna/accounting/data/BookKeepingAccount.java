/*
 * Persists a bookkeeping account as a catalog entity whose code is required, at most 16 characters
 * long, unique and must begin with a digit. Uniqueness is checked twice: setCode runs a count
 * query when the code is assigned, and save runs a second lookup just before delegating to the
 * inherited save. Each check opens and closes its own Hibernate session, separate from the session
 * passed to save. Codes also encode the account hierarchy, which isImmediateChildOf reads as a
 * one-character prefix extension.
 */
package si.quasara.blagajna.accounting.data;

import javax.persistence.AttributeOverride;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.data.CatalogEntity;
import si.quasara.common.hibernate.HibernateUtils;

@Entity
@AttributeOverride(
		name="code",
		column=@Column(length=16, nullable=false, unique=true)
)
public class BookKeepingAccount extends CatalogEntity {

	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition="int4")
	private Long id;

	public BookKeepingAccount() {
		super();
	}

	public BookKeepingAccount(String code, String name, String description) {
		super(code, name, description);
	}

	@Override
	public String getCode() {
		return super.getCode();
	}

	@Override
	public void setCode(String code) {
		// Surrounding whitespace is removed first, so " 401 " is checked and stored as "401"; an
		// empty result skips the digit check but is then rejected by validateCode as a required
		// field.
		code = code.trim();
		if (!code.isEmpty() && !Character.isDigit(code.charAt(0))) {
			throw new BusinessException(I18n.i18n("InvalidBookKeepingAccountCode",
				"Bookkeeping account should start with a number!"));
		}

		// Field validation...
		validateCode(code);

		super.setCode(code);
	}

	private void validateCode(String code) {
		if (code == null || code.trim().isEmpty()) {
			throw new FieldRequiredException(BookKeepingAccount.class, "code");
		}

		// Code should be unique...
		Session session = HibernateUtils.createSession();
		try {
			Query q = session.createQuery(
				"SELECT COUNT(*) FROM BookKeepingAccount bka WHERE code = :code"
				+ (getId() != null ? " AND id <> :id" : ""));
			q.setParameter("code", code);
			if (getId() != null) {
				q.setParameter("id", getId());
			}

			if ((Long) q.uniqueResult() > 0L) {
				throw new FieldValidationException(I18n.i18n(
					"BookKeepingAccountForm.CodeAlreadyExists",
					"There is another account with the same code!"), null);
			}

		} finally {
			session.close();
		}
	}

	@Override
	public String toString() {
		return getCode() + " " + getName();
	}

	@Override
	public void save(Session saveSession) {
		if (code != null && code.length() > 0) {
			Session session = HibernateUtils.createSession();
			try {
				// Reads the inherited code field directly, and judges persistence by
				// HibernateUtils rather than by a non-null id; one row is enough to prove the code
				// is taken, hence the limit of one result.
				Query q = session.createQuery("SELECT 1 FROM BookKeepingAccount " +
					"WHERE code = :code" + (HibernateUtils.isPersistent(this) ? " AND id <> :id" : ""));
				q.setMaxResults(1);
				q.setParameter("code", code);
				if (HibernateUtils.isPersistent(this)) {
					q.setParameter("id", getId());
				}

				Integer result = (Integer) q.uniqueResult();
				if (result != null && result == 1) {
					throw new BusinessException(I18n.i18n("BookKeepingAccount.CodeNonUnique",
						"Account code is already in use!"), getClass(), "code");
				}
			} finally {
				session.close();
			}
		}
		super.save(saveSession);
	}

	public boolean isImmediateChildOf(BookKeepingAccount parentAccount) {
		String parentAccountCode = parentAccount.getCode();
		String myAccountCode = getCode();
		// True only when the code starts with the parent's code and is exactly one character
		// longer: with parent "40", "401" gives true, while "4012" and "41" give false.
		return myAccountCode.startsWith(parentAccountCode) && myAccountCode.length() == parentAccountCode.length() + 1;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}

/*
 * Persistent base class for named, described entities that also carry an optional code of at most
 * MAX_CODE_LENGTH characters, which also sets the database column length. setCode turns an empty
 * code into null, rejects a longer code with a localized BusinessException, and then calls the
 * checkCode hook that subclasses override. save runs checkCode again before the parent save, so a
 * value written straight to the protected field is still checked.
 */
package si.quasara.common.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.Session;

import si.quasara.common.BusinessException;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;

@MappedSuperclass
public abstract class CatalogEntity extends NamedAndDescribedEntity {

    public static final int MAX_CODE_LENGTH = 40;

    @Column(length = MAX_CODE_LENGTH)
    @I18nName(value = "Code")
	protected String code;

	protected CatalogEntity() {
	}
	
	/**
	 * The two-argument form passes an empty description.
	 */
	public CatalogEntity(String code, String name) {
		this(code, name, "");
	}

	public CatalogEntity(String code, String name, String description) {
		super(name, description);
		setCode(code);
	}

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        // empty code is stored as null
        if (code != null && code.length() == 0) {
            code = null;
        }
        if (code != null && code.length() > MAX_CODE_LENGTH) {
            throw new BusinessException(I18n.i18n("CatalogEntity.CodeTooLong", "Code may contain only up to {0} characters", MAX_CODE_LENGTH), getClass(), "code");
        }
        checkCode(code);
        this.code = code;
    }

    @Override
	public String toString() {
		return super.toString() + "; code=" + getCode();
	}

    /**
     * ta metoda je namenjena overriding-u za dodatno preverjanje kode
     */
    protected void checkCode(String code) {
    }

    @Override
    public void save(Session session) {
        checkCode(code);
        super.save(session);
    }

}

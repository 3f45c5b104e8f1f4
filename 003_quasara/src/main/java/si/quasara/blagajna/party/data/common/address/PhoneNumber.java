/*
 * A persisted phone number entry with a mandatory type and number and an optional comment. The
 * setters reject a null type or number, and the value accessors are aliases for the number.
 */
package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import org.hibernate.annotations.Index;

@Entity
public class PhoneNumber extends Address {
	
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private PhoneNumberType type;
	
	@Column(nullable = false)
	private String number;

	@Basic
	private String comment;

	@Column(length = 17)
	@Index(name = "phone_numbers_search_value_index")
	private String searchSafeValue;

	public PhoneNumber() {
	}

	public PhoneNumber(String number) {
		this(PhoneNumberType.PHONE, number);
	}

	public PhoneNumber(PhoneNumberType type, String number) {
		this(type, number, null);
	}

	/**
	 * Goes through the setters, so a null type or number throws NullPointerException here, while
	 * the comment may stay null.
	 */
	public PhoneNumber(PhoneNumberType type, String number, String comment) {
		this.setType(type);
		this.setNumber(number);
		this.comment = comment;
	}

	public PhoneNumberType getType() {
		return type;
	}

	public void setType(PhoneNumberType type) {
		if (type == null) {
			throw new NullPointerException("type should not be null!");
		}
		this.type = type;
	}

	public String getComment() {
		return this.comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public String getNumber() {
		return number;
	}

	public String getValue() {
		return getNumber();
	}

	public void setValue(String number) {
		setNumber(number);
	}

	public void setNumber(String number) {
		if (number == null) {
			throw new NullPointerException("Number should not be null!");
		}
		this.number = number;
	}

	public String toString() {
		return super.toString() + " number=" + getNumber();
	}

	public String toLocalizedString() {
		// The type can still be null on an instance built by the no-argument constructor, and then
		// only the number is returned. Otherwise the localized type name is appended after a space
		// in parentheses.
		return getNumber() + (getType() == null ? "" : " (" + getType().toLocalizedString() + ")");
	}
}

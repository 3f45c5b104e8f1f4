/*
 * Holds a payment reference as a two-character model plus the rest of the reference, stored in two
 * columns of the embedding entity. It can be split from, or joined back into, the form model,
 * space, reference, and validate checks that joined form against the allowed digit-and-minus
 * patterns.
 */
package si.quasara.blagajna.order.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

@Embeddable
public class PaymentReference {

	@Basic
	@Column(name = "payment_reference_model", length = 2)
	private String model;

	@Basic
	@Column(name = "payment_reference")
	private String reference;

	public PaymentReference() {
		this(null, null);
	}

	/**
	 * The argument must not be null. "12 345-6" has a space at index 2, giving model "12" and
	 * reference "345-6"; "12345" has none, giving model "" and the whole string.
	 */
	public PaymentReference(String fullReference) {
		boolean hasModel = fullReference.length() > 2 && fullReference.charAt(2) == ' ';
		model = hasModel ? fullReference.substring(0, 2) : "";
		reference = hasModel ? fullReference.substring(3) : fullReference;
	}

	public PaymentReference(String model, String reference) {
		this.model = model;
		this.reference = reference;
	}

	public String getModel() {
		return model;
	}

	public String getReference() {
		return reference;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		PaymentReference that = (PaymentReference) o;

		return StringUtils.equalOrBothNull(model, that.model) && StringUtils.equalOrBothNull(reference, that.reference);
	}

	@Override
	public int hashCode() {
		int result = (model == null ? "" : model).hashCode();
		result = 31 * result + (reference == null ? "" : reference).hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Omits the model and its space when the model is null or empty, mirroring the one-string
		// constructor.
		return (getModel() != null && !getModel().isEmpty() ? getModel() + " " : "") + getReference();
	}

	public void validate() {
		validate(toString());
	}

	public static void validate(String ref) {
		if (ref.isEmpty()) {
			return;
		}
		// A leading two-digit model followed by one whitespace character is split off; anything
		// else is checked whole with no model.
		Matcher matchReference = Pattern.compile("^(\\d{2})\\s(.*)$").matcher(ref);
		String modelLessReference = matchReference.matches() ? matchReference.group(2) : ref;
		String model = matchReference.matches() ? matchReference.group(1) : "";
		// An empty string passes without checks; otherwise the rest may be at most 22 characters,
		// in one to three digit groups joined by minuses. Model 12 allows up to 13 digits per
		// group and other models up to 12, so "12 1234567890123" passes but "11 1234567890123"
		// fails.
		if (modelLessReference.length() <= 22) {
			if (model.equals("12")) {
				if (modelLessReference.matches("\\d{1,13}-\\d{1,13}-\\d{1,13}") || modelLessReference.matches("\\d{1,13}-\\d{1,13}") || modelLessReference.matches("\\d{1,13}")) {
					return;
				}
			} else
			if (modelLessReference.matches("\\d{1,12}-\\d{1,12}-\\d{1,12}") || modelLessReference.matches("\\d{1,12}-\\d{1,12}") || modelLessReference.matches("\\d{1,12}")) {
				return;
			}
		}
		throw new BusinessException(I18n.i18n("Invoice.ReferenceValidationError",
				"Invalid reference number. Maximux lenght is 2 digits for model and 22 characters for reference number which may contains digits and zero to two minuses. " +
						"Digit set must not exceed lenght of 12 characters."));
	}

}

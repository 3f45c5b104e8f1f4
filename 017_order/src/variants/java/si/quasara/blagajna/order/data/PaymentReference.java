/*
 * Embeddable payment reference made of a two-character model and a reference string, stored in two
 * columns. It parses text of the form "model reference" and checks its format. For models 05 and
 * 12 it also checks a modulo-11 check digit. It can derive a reference for a new invoice by
 * substituting the invoice number and recomputing that digit. toString joins model and reference
 * with a space, and validate() checks that joined text.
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
	
	@Basic @Column(name = "payment_reference_model", length = 2)
	private String model;
	
	@Basic @Column(name = "payment_reference")
	private String reference;
	
	public PaymentReference() {
		this(null, null);
	}
	
	/**
	 * A space at index 2 marks a model: "05 1234" gives model "05" and reference "1234". Any other
	 * text becomes the whole reference with an empty model.
	 */
	public PaymentReference(String fullReference) {
		boolean hasModel = fullReference.length() > 2 && fullReference.charAt(2) == ' '; 
		this.model = hasModel ? fullReference.substring(0, 2) : "";
		this.reference = hasModel ? fullReference.substring(3) : fullReference; 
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
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;

		PaymentReference that = (PaymentReference) o;

		return StringUtils.equalOrBothNull(model, that.model)
                && StringUtils.equalOrBothNull(reference, that.reference);
	}

	@Override
	public int hashCode() {
		// A null field hashes like an empty string.
		int result = (model == null ? "" : model).hashCode();
		result = 31 * result + (reference == null ? "" : reference).hashCode();
		return result;
	}
	
	@Override
	public String toString() {
		return (getModel() != null && !getModel().isEmpty() ? getModel() +  " " : "") + getReference();
	}

	public void validate() {
		validate(toString());
	}
	
	/**
	 * Empty text passes. Two leading digits followed by whitespace are split off as the model. The
	 * rest must be at most 22 characters, made of one to three digit groups joined by hyphens,
	 * each group up to 12 digits. Under model 12 a group may have 13 digits, so "12 1234567890123"
	 * passes, while the same digits under model 05 fail.
	 */
	public static void validate(String ref) {
		if (ref.isEmpty()) {
			return;
		}
		Matcher matchReference = Pattern.compile("^(\\d{2})\\s(.*)$").matcher(ref);
		String modelLessReference  = matchReference.matches() ? matchReference.group(2) : ref;
		String model              = matchReference.matches() ? matchReference.group(1) : ""; 
		if (modelLessReference.length() <= 22) {
			if (model.equals("12")) {
				if (modelLessReference.matches("\\d{1,13}-\\d{1,13}-\\d{1,13}")) {
					return;
				} else if (modelLessReference.matches("\\d{1,13}-\\d{1,13}")) {
					return;
				} else if (modelLessReference.matches("\\d{1,13}")) {
					return;
				}
			}
		
			if (modelLessReference.matches("\\d{1,12}-\\d{1,12}-\\d{1,12}")) {
				return;
			} else if (modelLessReference.matches("\\d{1,12}-\\d{1,12}")) {
				return;
			} else if (modelLessReference.matches("\\d{1,12}")) {
				return;
			}
		}
		throw new BusinessException(I18n.i18n("Invoice.ReferenceValidationError", "Invalid reference number. Maximux lenght is 2 digits for model and 22 characters for reference number which may contains digits and zero to two minuses. Digit set must not exceed lenght of 12 characters."));
	}
	
	public void validateCheckSumNumber() {
		validate();
		String referenceWithCheckSumNumber = getReference();
		// Only models 05 and 12 carry a check digit; an empty reference is accepted after the
		// format check.
		if (StringUtils.isEmptyOrNull(referenceWithCheckSumNumber) || (!model.equals("05") && !model.equals("12"))) {
			return;
		}
		if (model.equals("05") && referenceWithCheckSumNumber.indexOf("-") > 0) {
			referenceWithCheckSumNumber = referenceWithCheckSumNumber.substring(0, referenceWithCheckSumNumber.indexOf("-"));
		}
		// The last character must equal the digit computed from everything before it. For example,
		// "05 1236" passes because "123" yields 6.
		if (!calculateCheckSumNumber(referenceWithCheckSumNumber.substring(0, referenceWithCheckSumNumber.length() - 1)).equals(referenceWithCheckSumNumber.substring(referenceWithCheckSumNumber.length() - 1 , referenceWithCheckSumNumber.length()))) {
			throw new BusinessException(I18n.i18n("Invoice.ReferenceCheckSumNumberValidationError", "Invalid reference checksum number."));
		}
	}

	/**
	 * The last digit of the control part is treated as a stale check digit and recomputed. Only
	 * models 05 and 12 carry one, as in validateCheckSumNumber; any other model, and a reference
	 * without model, is returned unchanged. In model 05 only the first group is used, so "1235-77"
	 * becomes "1236-77".
	 */
	private String calculateNewReference(String oldReference) {
		String rest = "";
		if (!model.equals("05") && !model.equals("12")) {
			return oldReference;
		} else {
			String controlSet;
			if (model.equals("12")) {
				controlSet = oldReference;
			} else {
				controlSet = oldReference.indexOf("-") != -1 ? oldReference.substring(0,oldReference.indexOf("-")) : oldReference;
				rest = oldReference.indexOf("-") != -1 ? oldReference.substring(oldReference.indexOf("-")) : "";
			}
			controlSet = controlSet.substring(0, controlSet.length() - 1);
			return controlSet + calculateCheckSumNumber(controlSet) + rest;
		}
	}
	
	/**
	 * Hyphens are removed first. Digits from the right are weighted 2, 3, 4 and so on, and the
	 * result is 11 minus the sum mod 11, with 10 and 11 written as "0". For "123": 3·2 + 2·3 + 1·4
	 * = 16, 16 mod 11 = 5, and 11 − 5 = 6.
	 */
	private String calculateCheckSumNumber(String referenceWithoutCheckSumNumber) {
		referenceWithoutCheckSumNumber = referenceWithoutCheckSumNumber.replace("-", "");
		long sum = 0;
		int length = referenceWithoutCheckSumNumber.length(); 
		for (int i = 0; i < length; i++) {
			sum += Integer.parseInt(referenceWithoutCheckSumNumber.substring(length - i - 1, length - i)) * (i + 2);
		}
		int checkSumNumber = (int)(11 - (sum % 11));
		return  checkSumNumber > 9 ? "0" : Integer.toString(checkSumNumber);
	}
	
	/**
	 * Looks for the old invoice number inside the reference in three forms: its digits only, as
	 * written, and with non-digits turned into hyphens. Each hit replaces every occurrence. If
	 * none matches and the old number has a hyphen, everything up to the first hyphen is cut from
	 * it, and from the new number when that has one too, and the search repeats. For "7-15" it
	 * tries "715", "7-15" and then "15". Returns null when nothing matched.
	 */
	public PaymentReference tryGuessNew(String lastInvoiceNumber, String newInvoiceNumbwer) {
		String newReference = null;
		do {
			if (reference.contains(StringUtils.extractDigits(lastInvoiceNumber))) {
				newReference = reference.replace(StringUtils.extractDigits(lastInvoiceNumber), StringUtils.extractDigits(newInvoiceNumbwer));
			} else if (reference.contains(lastInvoiceNumber)) {
				newReference = reference.replace(lastInvoiceNumber, newInvoiceNumbwer);
			} else if (reference.contains(StringUtils.replaceAllNotDigitWith(lastInvoiceNumber, "-"))) {
				newReference = reference.replace(StringUtils.replaceAllNotDigitWith(lastInvoiceNumber, "-"), StringUtils.replaceAllNotDigitWith(newInvoiceNumbwer, "-"));
			}
			if (lastInvoiceNumber.contains("-")) {
				lastInvoiceNumber = lastInvoiceNumber.substring(lastInvoiceNumber.indexOf("-") + 1);
				if (newInvoiceNumbwer.contains("-")) {
					newInvoiceNumbwer = newInvoiceNumbwer.substring(newInvoiceNumbwer.indexOf("-") + 1);
				}
			} else {
				lastInvoiceNumber = null;
			}
		} while (newReference == null && lastInvoiceNumber != null);
		if (newReference != null) {
			// The model is kept and the check digit is recomputed for the substituted reference.
			return new PaymentReference(model, calculateNewReference(newReference));
		}
		return null;
	}

}

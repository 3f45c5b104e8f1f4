/*
 * Models a payment reference as a two-character model plus the reference text, stored as two
 * columns of the owning entity. It parses and prints the "model reference" form, checks its
 * format, checks the mod 11 check digit for models 05 and 12, and derives the next reference from
 * a change of invoice number, recomputing that check digit.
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
	@Column(name="payment_reference_model", length=2)
	private String model;
	@Basic
	@Column(name="payment_reference")
	private String reference;

	public PaymentReference() {
		this(null, null);
	}

	/**
	 * Splits on a space at index 2: "05 1234-56" gives model "05" and reference "1234-56", while
	 * "12345" gives model "" and the whole string as reference. Any two characters before the
	 * space count as a model; a null argument throws NullPointerException.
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
		if (o == null || getClass() != o.getClass()) return false;

		PaymentReference that = (PaymentReference) o;

		return StringUtils.equalOrBothNull(this.model, that.model) &&
				StringUtils.equalOrBothNull(this.reference, that.reference);
	}

	@Override
	public int hashCode() {
		// Null parts hash like empty strings.
		int result = (model == null ? "" : model).hashCode();
		result = 31 * result +
				(reference == null ? "" : reference).hashCode();
		return result;
	}

	@Override
	public String toString() {
		// Prints the form the one-string constructor parses, e.g. "05 1234-56"; with a null or
		// empty model only the reference is printed.
		return (getModel()==null || getModel().isEmpty()?"":getModel()+" ")+getReference();
	}

	public void validate() {
		validate(this.toString());
	}

	public static void validate(String ref) {
		// An empty string passes; a null one throws NullPointerException.
		if (ref.isEmpty()) {
			return;
		}
		// A leading two-digit model and one whitespace character are split off, e.g. "12 123-45"
		// gives model "12" and reference "123-45"; without that prefix the whole string is the
		// reference and the model is "".
		Matcher matchReference = Pattern.compile("^(\\d{2})\\s(.*)$").matcher(ref);
		String modelLessReference = matchReference.matches()?matchReference.group(2):ref;
		String model = matchReference.matches()?matchReference.group(1):"";


		// The 22-character limit applies to the reference part only, hyphens included.
		if (modelLessReference.length() > 22) {
			throw new BusinessException(I18n.i18n("Invoice.ReferenceValidationError",
					"Invalid reference number. Maximux lenght is 2 digits for model and 22 characters for reference number which may contains digits and zero to two minuses. Digit set must not exceed lenght of 12 characters."));
		}

		// Model 12 also accepts one to three hyphen-separated groups of up to 13 digits, so "12
		// 1234567890123" passes here though it would fail the 12-digit rule below.
		if (model.equals("12") && (modelLessReference.matches("\\d{1,13}-\\d{1,13}-\\d{1,13}") ||
				modelLessReference.matches("\\d{1,13}-\\d{1,13}") ||
				modelLessReference.matches("\\d{1,13}"))) {
			return;
		}
		// Every model, and a missing one, accepts one to three hyphen-separated groups of 1 to 12
		// digits; letters, spaces, a leading hyphen or more than three groups throw.
		if (modelLessReference.matches("\\d{1,12}-\\d{1,12}-\\d{1,12}") ||
				modelLessReference.matches("\\d{1,12}-\\d{1,12}") ||
				modelLessReference.matches("\\d{1,12}")) {
			return;
		}
		throw new BusinessException(I18n.i18n("Invoice.ReferenceValidationError",
				"Invalid reference number. Maximux lenght is 2 digits for model and 22 characters for reference number which may contains digits and zero to two minuses. Digit set must not exceed lenght of 12 characters."));
	}

	/**
	 * Runs the format check first, then compares the last character of the control part with the
	 * check digit computed from the characters before it.
	 */
	public void validateCheckSumNumber() {
		String referenceWithCheckSumNumber;

		validate();

		// Other models carry no check digit, so nothing more is checked.
		if (!model.equals("05") && !model.equals("12")) {
			return;
		}

		referenceWithCheckSumNumber = getReference();
		if (StringUtils.isEmptyOrNull(referenceWithCheckSumNumber)) {
			return;
		}
		if (model.equals("05")){
			// For model 05 only the group before the first hyphen carries the check digit; for
			// model 12 the whole reference does, its hyphens skipped in the sum.
			if (referenceWithCheckSumNumber.indexOf("-") > 0){
				referenceWithCheckSumNumber = referenceWithCheckSumNumber.substring(0,referenceWithCheckSumNumber.indexOf("-"));
			}
		}
		// E.g. model 05 with reference "1236-99" passes, because the check digit of "123" is 6;
		// "1235-99" throws.
		if (!calculateCheckSumNumber(referenceWithCheckSumNumber.substring(0,referenceWithCheckSumNumber.length()-1)).equals(
				referenceWithCheckSumNumber.substring(referenceWithCheckSumNumber.length()-1,referenceWithCheckSumNumber.length()))) {
			throw new BusinessException(I18n.i18n("Invoice.ReferenceCheckSumNumberValidationError",
					"Invalid reference checksum number."));
		}
	}

	/**
	 * Only models 05 and 12 carry a check digit, as in validateCheckSumNumber: for them the control
	 * set's last character is replaced by a recomputed check digit. Any other model, and a reference
	 * without model, is returned unchanged. The model must be non-null.
	 */
	private String calculateNewReference(String oldReference) {
		String controlSet;
		String rest = "";

		// referenca brez kontrolne stevilke (model ni 05 ali 12) se ne preracuna
		if (!this.model.equals("05") && !this.model.equals("12")) {
			return oldReference;
		}
		// pri modelu 12 je celotna referenca ena stevilska mnozica
		if (this.model.equals("12")) {
			controlSet = oldReference;
		} else {
			// pri ostalih modelih je kontrolna mnozica pred '-'
			controlSet = oldReference.indexOf("-") != -1 ? oldReference.substring(0, oldReference.indexOf("-")) : oldReference;
			rest = oldReference.indexOf("-") != -1 ? oldReference.substring(oldReference.indexOf("-")) : "";
		}
		// izracun kontrolnega stevila
		controlSet = controlSet.substring(0, controlSet.length() - 1);

		return controlSet + calculateCheckSumNumber(controlSet) + rest;
	}

	/**
	 * Mod 11 with weights 2, 3, 4, ... from the rightmost digit. For "123": 3*2 + 2*3 + 1*4 = 16,
	 * 16 % 11 = 5, 11 - 5 = 6, giving "6". Results 10 and 11 become "0". Hyphens are skipped; any
	 * other non-digit throws NumberFormatException.
	 */
	private String calculateCheckSumNumber(String referenceWithoutCheckSumNumber) {
		referenceWithoutCheckSumNumber = referenceWithoutCheckSumNumber.replace("-", "");
		long sum = 0;
		int length = referenceWithoutCheckSumNumber.length();
		for (int i = 0; i < length; i++) {
			sum += Integer.parseInt(referenceWithoutCheckSumNumber.substring(length-i-1, length-i)) * (i + 2);
		}
		int checkSumNumber = (int)(11 - sum % 11);
		return checkSumNumber > 9 ? "0" : Integer.toString(checkSumNumber);
	}

	/**
	 * Looks for the last invoice number inside this reference and replaces it with the new one,
	 * trying in turn its digits-only form, its literal form and its form with non-digits replaced
	 * by hyphens. Returns a reference with the same model and a recomputed check digit, or null
	 * when no form matches.
	 */
	public PaymentReference tryGuessNew(String lastInvoiceNumber, String newInvoiceNumbwer) {
		String newReference = null;
		do {
			if (this.reference.contains(StringUtils.extractDigits(lastInvoiceNumber))) {
				newReference = this.reference.replace(StringUtils.extractDigits(lastInvoiceNumber),
						StringUtils.extractDigits(newInvoiceNumbwer));
			} else if (this.reference.contains(lastInvoiceNumber)) {
				newReference = this.reference.replace(lastInvoiceNumber, newInvoiceNumbwer);
			} else if (this.reference.contains(StringUtils.replaceAllNotDigitWith(lastInvoiceNumber,"-"))) {
				newReference = this.reference.replace(StringUtils.replaceAllNotDigitWith(lastInvoiceNumber,"-"),
						StringUtils.replaceAllNotDigitWith(newInvoiceNumbwer,"-"));
			}
			// On no match, both numbers lose everything up to their first hyphen and the search
			// repeats; e.g. "7-15" and "7-16" retry as "15" and "16". The new number is cut only
			// if it has a hyphen, and the loop ends once the last number has none left.
			if (lastInvoiceNumber.contains("-")) {
				lastInvoiceNumber = lastInvoiceNumber.substring(lastInvoiceNumber.indexOf("-")+1);
				if (newInvoiceNumbwer.contains("-")) {
					newInvoiceNumbwer = newInvoiceNumbwer.substring(newInvoiceNumbwer.indexOf("-") + 1);
				}
			} else {
				lastInvoiceNumber = null;
			}
		} while (newReference == null && lastInvoiceNumber != null);
		if (newReference != null) {
			// Replacing digits breaks the old check digit, so calculateNewReference recomputes it
			// for models 05 and 12.
			return new PaymentReference(this.model, calculateNewReference(newReference));
		}
		return null;
	}

}

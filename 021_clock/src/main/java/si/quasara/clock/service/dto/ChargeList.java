/*
 * Wraps the charges in a JSON object under "charges", written from the field; with no charges
 * added it is written as an empty array.
 */
package si.quasara.clock.service.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The charges that one bulk call adds to a folio.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ChargeList {

	@JsonProperty("charges")
	private final List<Charge> charges = new ArrayList<>();

	public void addCharge(Charge charge) {
		charges.add(charge);
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it reach what is sent.
	 */
	public List<Charge> getCharges() {
		return charges;
	}
}

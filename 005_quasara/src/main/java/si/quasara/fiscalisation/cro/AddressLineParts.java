package si.quasara.fiscalisation.cro;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an address line such as "Ilica 12a" into street "Ilica", house number "12" and suffix "a".
 * A line without a house number is all street.
 */
public class AddressLineParts {
	private static final Pattern ADDRESS = Pattern.compile("^(.*?)\\s+(\\d+)\\s*(\\S*)\\s*$");

	private final String street;
	private final String houseNumber;
	private final String houseNumberSuffix;

	public AddressLineParts(String addressLine) {
		String line = addressLine == null ? "" : addressLine.trim();
		Matcher matcher = ADDRESS.matcher(line);
		if (matcher.matches()) {
			street = matcher.group(1);
			houseNumber = matcher.group(2);
			houseNumberSuffix = matcher.group(3).isEmpty() ? null : matcher.group(3);
		} else {
			street = line;
			houseNumber = null;
			houseNumberSuffix = null;
		}
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getHouseNumberSuffix() {
		return houseNumberSuffix;
	}
}

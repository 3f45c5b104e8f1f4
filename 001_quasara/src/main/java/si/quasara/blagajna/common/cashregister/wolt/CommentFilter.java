/*
 * Lazily created singleton that decides whether a free-text Wolt option value is shown as an order
 * line comment.
 */
package si.quasara.blagajna.common.cashregister.wolt;

public class CommentFilter {

	private static CommentFilter instance;

	private CommentFilter() {
	}

	public static CommentFilter getInstance() {
		if (instance == null) {
			instance = new CommentFilter();
		}
		return instance;
	}

	public boolean shouldDisplay(String optionValue) {
		String upperCaseValue = optionValue.toUpperCase();
		// Case-insensitive: for example "ne, sol" is hidden, while "NEXT" is shown. A null value
		// throws.
		return !(upperCaseValue.startsWith("NE ") || upperCaseValue.startsWith("NE, "));
	}
}

package si.quasara.common.data;

/**
 * Generates a long value that should be a unique identifier
 * of an entity (or any other object).
 *
 */
public interface GuidGenerator {
	/**
	 * Returns a primitive, so a guid obtained from it is never null.
	 */
	long generateNewGuid();
}

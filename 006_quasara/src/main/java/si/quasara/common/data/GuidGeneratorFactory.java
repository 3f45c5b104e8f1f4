/*
 * Supplies one shared GuidGenerator to all callers, creating it by reflection on first request
 * with double-checked locking, unless one was installed earlier through setGuidGenerator.
 */
package si.quasara.common.data;

/**
 * Provides the guid generator, instantiating the configured class on first use.
 */
public class GuidGeneratorFactory {
	private static String generatorClassName = "si.quasara.blagajna.common.dao.HibernateGuidGenerator";
	/**
	 * Volatile so that double-checked locking hands other threads a fully constructed generator.
	 */
	private static volatile GuidGenerator guidGenerator;

	public static void setGuidGenerator(GuidGenerator guidGenerator) {
		GuidGeneratorFactory.guidGenerator = guidGenerator;
	}

	public static GuidGenerator getGuidGenerator() {
		if (guidGenerator == null) {
			synchronized (GuidGeneratorFactory.class) {
				if (guidGenerator == null) {
					try {
						// A class name set in the system property takes precedence over the
						// default; the class needs an accessible no-argument constructor, and any
						// reflective failure is rethrown as an unchecked RuntimeException.
						guidGenerator = (GuidGenerator) Class.forName(System.getProperty("advantik.guidgenerator.class", generatorClassName)).newInstance();
					} catch (InstantiationException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					} catch (ClassNotFoundException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		return guidGenerator;
	}
}

package si.quasara.blagajna.product.catalog.points;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;

public class PointsCalculatorFactory {

    /**
     * Returns calculator specified in GlobalSettings.
     */
    public static PointsCalculator getPointsCalculator() {
	try {
	    // The settings value is a simple class name, resolved inside the calculators package. The
	    // class needs a public no-argument constructor.
	    return (PointsCalculator) Class.forName("si.quasara.blagajna.product.catalog.points.calculators."+GlobalSettings.getInstance().getPointsCalculatorClass()).newInstance();
	}
	catch (final Exception ex) {
	    // Lookup, instantiation and cast failures are all rethrown unchecked, so a bad setting
	    // fails at first use.
	    throw new RuntimeException(ex);
	}
    }

    /**
     * This method should be updated manualy when new points calculator is introduced in project.
     * @return all calculator class names.
     */
    public static String[] getAllCalculatorClassNames(){
	// Names must match the simple class names in the calculators package exactly, because
	// getPointsCalculator loads them by name.
	return new String[]{"StandardPointsCalculator", "LassanaPointsCalculator"};
    }

}

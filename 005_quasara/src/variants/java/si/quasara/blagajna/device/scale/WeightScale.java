/*
 * Lazily creates one scale driver from the weightscale.type property and converts its gram
 * readings for callers. The private constructor picks the driver through ScaleTypes and
 * initializes it. If either step throws, instance stays null and the next getInstance call tries
 * again. Readings arrive as a Scale.Result in grams and are returned as an Integer or as a
 * Quantity in g or kg, or as null when the scale has no weight to report.
 */
package si.quasara.blagajna.device.scale;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;

/**
 * Usage:
 <pre>
	Integer weight = WeightScale.getInstance().getGrossWeightInGrams();
 </pre>
 */
public class WeightScale {
	
	private static final Logger LOG = Logger.getLogger(WeightScale.class);

	private static WeightScale instance;
	
	private Scale scale;
	
	private WeightScale() {
		String deviceType = getDeviceType();
		if (deviceType == null) {
			LOG.error("Application property 'weightscale.type' is missing. Check your .conf file!");
			throw new UserException(I18n.i18n("WeightScale.TypeNotConfigured", 
					"Communication with the weight scale failed. Cannot find property 'weightscale.type' in advantik.conf"));
		}
		scale = ScaleTypes.fromDeviceType(deviceType).createInstance();
		scale.init();
	}

	private static String getDeviceType() {
		return Configuration.getProperty("weightscale.type");
	}
	
	public static boolean isEnabled() {
		// Enabled needs both the device and the type property; isActive only tells whether
		// getInstance has already succeeded.
		return (Configuration.getProperty("weightscale.device") != null) && (getDeviceType() != null);
	}

	public static boolean isActive() {
		return instance != null;
	}
	
	public Quantity getGrossWeight(String productName, Money grossUnitPrice, Quantity packagingWeight, Metric metric)
	{
		// The tare is converted first, so a packaging weight in an unsupported metric throws
		// before the scale is asked.
		Integer grossWeight = getGrossWeightInGrams(productName, grossUnitPrice, getTareWeightGrams(packagingWeight));
		if (grossWeight == null) {
			return null;
		}
		String metricCode = metric.getCode().toLowerCase();
		if(metricCode.equals("g")) {
			return new Quantity(new BigDecimal(grossWeight.intValue()), metric);
		}
		if(metricCode.equals("kg")) {
			// Grams become kilograms by double division: 1234 g gives 1.234 kg.
			return new Quantity(BigDecimal.valueOf(grossWeight.intValue()/1000.0), metric);
		}
		throw new InvalidWeightMetricException(metric);
	}

	public Integer getGrossWeightInGrams() {
		// ScaleMT_SICS and ScaleSartorius ignore these arguments, so passing null and zero changes
		// nothing for them.
		return getGrossWeightInGrams(null, null, 0);
	}
	
	public Integer getGrossWeightInGrams(String productName, Money grossUnitPrice, int packagingWeightGrams) {
		Scale.Result result = scale.getGrossWeightInGrams(productName, grossUnitPrice, packagingWeightGrams);
		return result == null ? null : Integer.valueOf(result.getGrossWeightInGrams());
	}
	
	private int getTareWeightGrams(Quantity packagingWeight)
	{
		Metric metric = packagingWeight.getMetric();
		String metricCode = metric.getCode().toLowerCase();
		if(metricCode.equals("g")){
			return packagingWeight.getAmount().intValue();
		}
		if(metricCode.equals("kg")){
			// A kilogram tare becomes whole grams, truncated: 0.2505 kg gives 250.
			return packagingWeight.getAmount().multiply(new BigDecimal("1000")).intValue();
		}
		throw new InvalidWeightMetricException(metric);
	}
	
	public static WeightScale getInstance() throws BusinessException
	{
		if(instance == null){
			instance = new WeightScale();
		}
		return instance;
	}

}

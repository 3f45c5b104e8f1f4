/*
 * Wraps the configured serial weight scale as a lazily created singleton. The constructor
 * validates the library checksum outside development mode, reads weightscale.type and creates the
 * matching Scale. It then initialises that Scale with port settings from the weightscale
 * properties and a handler from ErrorHandlerFactory. A weighing converts the packaging weight to
 * grams of tare, asks the scale for the gross weight in grams and converts the result to the
 * caller's metric. Device exceptions become UserException with localized messages.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.PortInUseException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.ComPortParameters;
import si.quasara.wightscale.Scale;
import si.quasara.wightscale.ScaleTypes;
import si.quasara.wightscale.WeightScaleConfiguration;
import si.quasara.wightscale.WeightScaleException;
import si.quasara.wightscale.WeightScaleLockedException;
import si.quasara.wightscale.WeightScaleUnstableException;

public class WeightScale {

	private static final Logger LOG = Logger.getLogger(WeightScale.class);
	private static WeightScale instance;

	private Scale scale;

	/**
	 * Any exception here leaves getInstance before instance is assigned, so a failed
	 * initialisation keeps the scale inactive and the next getInstance call tries again.
	 */
	private WeightScale() {
		if (!Application.isDevelopmentMode()) {
			LibraryChecksumValidator.getInstance().validate();
		}

		String deviceType = getDeviceType();
		if (deviceType == null) {
			LOG.error("Application property 'weightscale.type' is missing. Check your .conf file!");
			throw new UserException(I18n.i18n("WeightScale.TypeNotConfigured", "Communication with the weight scale failed. Cannot find property 'weightscale.type' in advantik.conf"));
		}

		// The configured type string selects the Scale implementation, which in turn decides the
		// error handler passed to init.
		scale = ScaleTypes.fromDeviceType(deviceType).createInstance();

		WeightScaleConfiguration configuration = getConfiguration();
		try {
			scale.init(LOG, configuration, ErrorHandlerFactory.createHandler(scale));
		} catch (PortInUseException e) {
			throw new UserException(I18n.i18n("WeightScale.DeviceInUse", "Communication with the weight scale failed. Device {0} is in use by another application!", new Object[]{configuration.getPort()}));
		} catch (IOException e) {
			throw new UserException(e, I18n.i18n("WeightScale.IOException", "Communication with the weight scale failed. Could not initialize weight scale."));
		} catch (TooManyListenersException e) {
			throw new UserException(e, I18n.i18n("WeightScale.CannotInstallListener", "Communication with the weight scale failed. Cannot install listener on weight scale device {0}", new Object[]{""}));
		} catch (WeightScaleException e) {
			throw new UserException(e, e.getLocalizedMessage());
		}
	}

	/**
	 * Port, speed, data bits, stop bits, parity and flow control come from the
	 * weightscale-prefixed properties; the type string is passed along with them.
	 */
	private WeightScaleConfiguration getConfiguration() {
		ComPortParameters comPortParameters = ComPortParameters.create(Configuration.getProperties(), "weightscale");

		return new WeightScaleConfiguration(
				comPortParameters.getComPort(),
				Configuration.getProperty("weightscale.type"),
				comPortParameters.getBaudRate(),
				comPortParameters.getDataBits(),
				comPortParameters.getStopBits(),
				comPortParameters.getParity(),
				comPortParameters.getFlowControl()
		);
	}

	private static String getDeviceType() {
		return Configuration.getProperty("weightscale.type");
	}

	/**
	 * Requires both weightscale.device and weightscale.type to be set; it neither creates nor
	 * contacts the scale.
	 */
	public static boolean isEnabled() {
		return Configuration.getProperty("weightscale.device") != null && getDeviceType() != null;
	}

	/**
	 * True only once a constructor call has completed, since instance is assigned after
	 * construction returns.
	 */
	public static boolean isActive() {
		return instance != null;
	}

	/**
	 * Returns null when the scale reports no weight value. A gram metric gets the whole grams, and
	 * a kilogram metric gets grams divided by 1000, so 1250 becomes 1.25; any other metric throws
	 * InvalidWeightMetricException.
	 */
	public Quantity getGrossWeight(String productName, Money grossUnitPrice, Quantity packagingWeight, Metric metric) {
		Integer grossWeight = getGrossWeightInGrams(productName, grossUnitPrice, getTareWeightGrams(packagingWeight));
		if (grossWeight == null) {
			return null;
		}

		String metricCode = metric.getCode().toLowerCase();
		if (metricCode.equals("g")) {
			return new Quantity(new BigDecimal(grossWeight), metric);
		} else if (metric.isKg()) {
			return new Quantity(BigDecimal.valueOf(grossWeight / 1000.0), metric);
		} else {
			throw new InvalidWeightMetricException(metric);
		}
	}

	/**
	 * Plain weighing with no product name, no unit price and zero tare.
	 */
	public Integer getGrossWeightInGrams() {
		return getGrossWeightInGrams(null, null, 0);
	}

	public Integer getGrossWeightInGrams(String productName, Money grossUnitPrice, int packagingWeightGrams) {
		try {
			// A null unit price reaches the scale as null; otherwise only its amount is sent.
			Scale.Result result = scale.getGrossWeightInGrams(productName, grossUnitPrice == null ? null : grossUnitPrice.getAmount(), packagingWeightGrams);
			if (result == null) {
				throw new UserException(I18n.i18n("WeightScale.CanNotGetWeightFromScale", "Can not get weight from scale."));
			}

			return result.getGrossWeightInGrams();
		} catch (WeightScaleException e) {
			throw new UserException(e, e.getLocalizedMessage());
		} catch (WeightScaleUnstableException e) {
			throw new UserException(I18n.i18n("WeightScale.ScaleUnstable", "Scale in unstable. Please stabilize and repeat product selection."));
		} catch (WeightScaleLockedException e) {
			throw new UserException(I18n.i18n("WeightScale.ScaleLocked", "Scale in locked. Please remove weighted product from it an repeat."));
		}
	}

	/**
	 * Tare is cut toward zero to whole grams by intValue: 0.2505 kg becomes 250.5 and then 250.
	 */
	private int getTareWeightGrams(Quantity packagingWeight) {
		Metric metric = packagingWeight.getMetric();
		String metricCode = metric.getCode();
		if (metricCode.equals("g")) {
			return packagingWeight.getAmount().intValue();
		} else if (metric.isKg()) {
			return packagingWeight.getAmount().multiply(new BigDecimal("1000")).intValue();
		} else {
			throw new InvalidWeightMetricException(metric);
		}
	}

	public static WeightScale getInstance() throws BusinessException {
		if (instance == null) {
			instance = new WeightScale();
		}

		return instance;
	}
}

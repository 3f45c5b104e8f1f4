/*
 * Turns MT Viva scale status codes into user-facing errors. Each recognised two-character status
 * throws a UserException with a localized message. The codes fall into communication faults (01,
 * 02), bad record data (10–13), weighing not ready (20–22) and out-of-range weight (30–32).
 * ErrorHandlerFactory supplies this handler to ScaleMTViva scales.
 */
package si.quasara.blagajna.device.scale;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.wightscale.ErrorHandler;

public class MTVivaErrorHandler implements ErrorHandler {

	/**
	 * Any status not matched below, including null, returns without throwing; calling equals on
	 * the literals keeps a null status from raising NullPointerException.
	 */
	@Override
	public void handleError(String status) {
		if ("01".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.GeneralError", "Error communicating with weight scale: General error"));
		} else if ("02".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.ParityError", "Error communicating with weight scale: Parity error"));
		} else if ("10".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidRecord", "Error communicating with weight scale: Invalid record number"));
		} else if ("11".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidUnitPrice", "Error communicating with weight scale: Invalid unit price"));
		} else if ("12".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidTareValue", "Error communicating with weight scale: Invalid tare value"));
		} else if ("13".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.InvalidText", "Error communicating with weight scale: Invalid text"));
		} else if ("20".equals(status)) {
			// Codes 20 to 22 ask the operator to retry rather than reporting a device fault.
			throw new UserException(I18n.i18n("ScaleMTViva.ScaleInMotion", "Scale is still in motion. Please try again."));
		} else if ("21".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.NoMotionSinceLastOperation", "Please pick up and lay down the weighed object and try again."));
		} else if ("22".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.MeasurementNotYetFinished", "Scale has not finished measuring. Please try again."));
		} else if ("30".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.LessThanMinimum", "Scale shows weight is less than minimum weight. Reset the scale and try again."));
		} else if ("31".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.LessThanZero", "Scale shows weight is less than zero. Reset the scale and try again."));
		} else if ("32".equals(status)) {
			throw new UserException(I18n.i18n("ScaleMTViva.Overloaded", "Scale is overloaded. Reset the scale and try again."));
		}
	}

}

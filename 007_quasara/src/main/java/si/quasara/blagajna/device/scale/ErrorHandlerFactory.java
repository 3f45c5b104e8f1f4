/*
 * Picks the scale error handler from the scale's runtime class: an MTVivaErrorHandler for
 * ScaleMTViva instances, otherwise a DummyErrorHandler.
 */
package si.quasara.blagajna.device.scale;

import si.quasara.wightscale.DummyErrorHandler;
import si.quasara.wightscale.ErrorHandler;
import si.quasara.wightscale.Scale;
import si.quasara.wightscale.ScaleMTViva;

public class ErrorHandlerFactory {

	public static ErrorHandler createHandler(Scale scale) {
		if (scale instanceof ScaleMTViva) {
			return new MTVivaErrorHandler();
		} else {
			return new DummyErrorHandler();
		}
	}

}

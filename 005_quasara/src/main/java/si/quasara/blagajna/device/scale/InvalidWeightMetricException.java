package si.quasara.blagajna.device.scale;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.UserException;

/**
 * Izdelka z dano metriko ni mogoče tehtati.
 *
 */
public class InvalidWeightMetricException extends UserException {

    /**
     * Konstruktor.
     * @param metric metrika izdelka
     */
    public InvalidWeightMetricException(final Metric metric) {
        // metric must not be null, since its name fills {0}. The English text is the fallback for
        // the key.
        setLocalizedMessage(I18n.i18n(
                "InvalidWeightMetricException.LocalizedMessage",
                "Articles with metric {0} can't be weighed!",
                metric.getName()));
    }

}

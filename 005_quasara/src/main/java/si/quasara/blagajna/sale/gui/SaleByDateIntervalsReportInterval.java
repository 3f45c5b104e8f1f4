/*
 * Bucket sizes for a sales-by-date-intervals report; each constant gives its bucket length in
 * minutes and a label looked up by its name.
 */
package si.quasara.blagajna.sale.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;

public enum SaleByDateIntervalsReportInterval implements Localized {
    BY_HOUR {
        @Override
        int getLenghtInMinutes() { return 60; }
    }, BY_30_MIN {
        @Override
        int getLenghtInMinutes() { return 30; }
    }, BY_15_MIN {
        @Override
        int getLenghtInMinutes() { return 15; }
    };

    @Override
    public String toLocalizedString() {
        // The key is built from the constant name, so BY_30_MIN looks up
        // SaleByDateIntervalsReportInterval.BY_30_MIN, and renaming a constant needs a matching
        // translation key.
        return I18n.i18n("SaleByDateIntervalsReportInterval." + name());
    }

    abstract int getLenghtInMinutes();
}

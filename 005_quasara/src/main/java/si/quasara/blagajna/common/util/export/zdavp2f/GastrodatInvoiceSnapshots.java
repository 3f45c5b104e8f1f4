/*
 * Wraps one Gastrodat payment record in a snapshots collection that holds a single
 * GastrodatInvoiceSnapshot. The constructor converts each invoice line into an InvoiceSnapshotLine
 * and classifies its tax percentage against the fixed VAT types declared here. It then looks up
 * the purchaser by id in the supplied party map and registers the snapshot through the inherited
 * addSnapshot.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.util.gastrodat.GastrodatInvoiceLine;
import si.quasara.blagajna.common.util.gastrodat.GastrodatInvoicePayment;
import si.quasara.blagajna.common.util.gastrodat.GastrodatParty;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;

public class GastrodatInvoiceSnapshots extends AbstractInvoiceSnapshots {

    /**
     * The older 8.5% and 20% types serve only as match targets: getTaxType maps them to the
     * current 9.5% and 22% types, so older lines land under the current rate columns.
     */
    public static final TaxType OLD_LO_VAT_TAX_TYPE = new TaxType(TaxTypeGroup.VAT, "8.5%",
                                                                  "DDV 8.5%", "DDV 8.5%",
                                                                  new BigDecimal(8.5), true, true);
    public static final TaxType OLD_HI_VAT_TAX_TYPE = new TaxType(TaxTypeGroup.VAT, "20%",
                                                                  "DDV 20%", "DDV 20%",
                                                                  new BigDecimal(20), true, true);
    /**
     * Building these from double literals is exact here because 8.5, 9.5, 20 and 22 are
     * representable in binary. Matching uses compareTo, so a source value such as 9.50 still
     * matches 9.5.
     */
    public static final TaxType LO_VAT_TAX_TYPE = new TaxType(TaxTypeGroup.VAT, "9.5%",
                                                                 "DDV 9.5%", "DDV 9.5%",
                                                                 new BigDecimal(9.5), true, true);
    public static final TaxType HI_VAT_TAX_TYPE = new TaxType(TaxTypeGroup.VAT, "22%",
                                                               "DDV 22%", "DDV 22%",
                                                               new BigDecimal(22), true, true);
    public static final TaxType ZERO_VAT_TAX_TYPE = new TaxType(TaxTypeGroup.VAT, "0%",
                                                                "0%", "0%",
                                                                new BigDecimal(0), true, true);
    /**
     * Every converted line gets this single unit, since nothing is taken from the source line for
     * it.
     */
    private static final Metric DEFAULT_METRIC = new Metric("enota", "enota", "enota");

    public GastrodatInvoiceSnapshots(GastrodatInvoicePayment gastrodatInvoicePayment, Map<Long, GastrodatParty> parties) {
        // When the purchaser id has no entry in the map, get returns null, and the snapshot then
        // reports an empty purchaser name and VAT id.
        var snapshot = new GastrodatInvoiceSnapshot(getLines(gastrodatInvoicePayment), gastrodatInvoicePayment,
                                                    parties.get(gastrodatInvoicePayment.getPurchaserId()));
        addSnapshot(snapshot);
    }

    private List<InvoiceSnapshotLine> getLines(GastrodatInvoicePayment summary) {
        var lines = new ArrayList<InvoiceSnapshotLine>();
        for (var line : summary.getInvoiceLines()) {
            // The product code is left empty and the name is the product type name. The quantity
            // goes through longValue, so it is cut to whole units: 2.75 becomes 2, and 0.5 becomes
            // 0. The turnover type is TAX_FREE only when getTaxType returns the shared ZERO
            // constant, which it does for every unmatched rate. The == comparison works because
            // getTaxType always returns one of the static instances.
            lines.add(new InvoiceSnapshotLine(
                    line.getId(),
                    "",
                    line.getProductTypeName(),
                    new Quantity(new BigDecimal(line.getQuantityAmount().longValue()), DEFAULT_METRIC),
                    new Money(line.getGrossTotal()),
                    new Money(line.getNetTotal()),
                    new Money(line.getTaxTotal()),
                    getTaxType(line),
                    getTaxType(line) == ZERO_VAT_TAX_TYPE ? SalesOrderTurnoverType.TAX_FREE
                                                          : SalesOrderTurnoverType.TAXABLE,
                    true));
        }

        return lines;
    }

    /**
     * 9.5 or 8.5 maps to LO, and 22 or 20 maps to HI. Any other percentage, for example 5 or 0,
     * falls to ZERO and is treated as tax free. For example, a line at 20.00 matches OLD_HI by
     * compareTo and returns HI_VAT_TAX_TYPE.
     */
    private TaxType getTaxType(GastrodatInvoiceLine line) {
        if (line.getTaxPercentage().compareTo(LO_VAT_TAX_TYPE.getPercentage()) == 0
                || line.getTaxPercentage().compareTo(OLD_LO_VAT_TAX_TYPE.getPercentage()) == 0) {
            return LO_VAT_TAX_TYPE;
        } else if (line.getTaxPercentage().compareTo(HI_VAT_TAX_TYPE.getPercentage()) == 0
                || line.getTaxPercentage().compareTo(OLD_HI_VAT_TAX_TYPE.getPercentage()) == 0) {
            return HI_VAT_TAX_TYPE;
        } else {
            return ZERO_VAT_TAX_TYPE;
        }
    }
}

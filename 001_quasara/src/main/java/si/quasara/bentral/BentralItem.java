package si.quasara.bentral;

import java.math.BigDecimal;

/**
 * A charged item of a reservation, a unit or a service: the amount is the price of one charged
 * quantity, and the name is the code of the catalog product it is sold as.
 */
public interface BentralItem {

    String getName();

    String getDescription();

    BigDecimal getAmount();

    BigDecimal getChargedQuantity();
}

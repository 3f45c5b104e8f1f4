/*
 * Holds the fixed VAT percentages as BigDecimal constants and looks up the VAT-group tax type
 * stored for a given percentage through TaxTypeDAO, using a Hibernate session the caller supplies.
 */
package si.quasara.blagajna.sale;

import java.math.BigDecimal;

import org.hibernate.Session;

import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;

public class CroatianConstants
{
  public static final BigDecimal VAT_RATE_0 = BigDecimal.ZERO;
  public static final BigDecimal VAT_RATE_10 = new BigDecimal(10);
  public static final BigDecimal VAT_RATE_13 = new BigDecimal(13);
  public static final BigDecimal VAT_RATE_22 = new BigDecimal(22);
  public static final BigDecimal VAT_RATE_23 = new BigDecimal(23);
  public static final BigDecimal VAT_RATE_25 = new BigDecimal(25);

  /**
   * Lists all six rates in ascending order, from 0 to 25.
   */
  public static final BigDecimal[] VAT_RATES = new BigDecimal[] {
      VAT_RATE_0,
      VAT_RATE_10, VAT_RATE_13, VAT_RATE_22,
      VAT_RATE_23, VAT_RATE_25
  };

  /**
   * The session is only used, not closed, so the caller keeps ownership of it.
   */
  public static TaxType getTaxType(Session session, BigDecimal vatPercentage) {
    return TaxTypeDAO.getInstance(session).findByPercentage(vatPercentage, TaxTypeGroup.VAT);
  }
}

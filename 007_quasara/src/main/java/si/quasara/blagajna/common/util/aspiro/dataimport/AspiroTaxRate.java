/*
 * Maps Aspiro tariff codes from the DBF to a TaxRate, built through the spreadsheet tax-rate
 * converter with the default locale.
 */
package si.quasara.blagajna.common.util.aspiro.dataimport;

import si.quasara.blagajna.MyMediator;
import si.quasara.common.UserException;
import si.quasara.importexport.excel.converters.TaxRateExcelCellConverter;
import si.quasara.importexport.excel.data.Percentage;
import si.quasara.importexport.excel.data.TaxRate;

public class AspiroTaxRate
{

  public static final String TAX_EXEMPTION = "03";
  public static final String FOUR_PERCENT_TAX = "04";
  public static final String OLD_HI_VAT_CODE = "05";
  public static final String HI_VAT_CODE = "07";
  public static final String OLD_LO_VAT_CODE = "06";
  public static final String LO_VAT_CODE = "08";
  /**
   * Raw TARIFA value; it is checked only when getTaxRate is called, not in the constructor.
   */
  private String dbfValue;

  public AspiroTaxRate(String dbfValue)
  {
    this.dbfValue = dbfValue;
  }

  public TaxRate getTaxRate()
  {
    return new TaxRateExcelCellConverter(MyMediator.getInstance().getDefaultLocale())
        .createTaxRate(new Percentage(getPercentage()));
  }

  /**
   * Old and new codes share rates: 05 and 07 give 22, 06 and 08 give 9.5, 04 gives 4, and 03 gives
   * 0. Any other value, null included, throws a UserException.
   */
  private String getPercentage()
  {
    if (HI_VAT_CODE.equals(dbfValue) || OLD_HI_VAT_CODE.equals(dbfValue))
    {
      return "22";
    }
    else if (LO_VAT_CODE.equals(dbfValue) || OLD_LO_VAT_CODE.equals(dbfValue))
    {
      return "9.5";
    }
    else if (FOUR_PERCENT_TAX.equals(dbfValue))
    {
      return "4";
    }
    else if (TAX_EXEMPTION.equals(dbfValue))
    {
      return "0";
    }
    else
    {
      throw new UserException("Unsupported tax rate code " + dbfValue + " in Aspiro dbf.");
    }
  }

}

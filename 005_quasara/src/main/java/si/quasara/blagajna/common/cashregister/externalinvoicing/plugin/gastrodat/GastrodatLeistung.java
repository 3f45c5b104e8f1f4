/*
 * Renders a service booking as fixed-width Gastrodat text, writing one CRLF-terminated row for
 * each LeistungLine from getLines. Rows use fields inherited from Leistung (terminId, timestamp,
 * dateFormat, dispatchDocumentNumber) and this class's own guest id. Each row holds termin and
 * guest id, date, time, quantity, description, gross, product group code, tax percentage, dispatch
 * document number, sales agent code and additional tax percentage. A line with a fractional
 * quantity is written as quantity 1 with the total gross, and the quantity is appended to the
 * description.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

/**
 * A class that represents the Gastrodat service instance.
 * 
 */
public class GastrodatLeistung extends Leistung
{

  private Integer guestId;

  protected GastrodatLeistung(
    List<OrderLine> orderLines,
    DocumentNumber dispatchDocumentNumber,
    Integer terminId,
    boolean isCancellation,
    Integer guestId)
  {
    super(orderLines, dispatchDocumentNumber, terminId, isCancellation);
    this.guestId = guestId;
  }

  @Override
  public String toStringLine()
  {
    StringBuilder sb = new StringBuilder();
    // A single exporter is shared by all rows; writeLine clears it after each row so fields never
    // carry into the next one.
    TextExporter exporter = new TextExporter();

    for (LeistungLine line : getLines())
    {
      writeLine(sb, exporter, line);
    }

    return sb.toString();
  }

  private void
  writeLine(StringBuilder sb, TextExporter exporter, LeistungLine line)
  {
    // Numbers are right-aligned by padding spaces on the left to the field width. The date and
    // time come from the same timestamp for every row of this booking.
    exporter.add(formatNumber(terminId, 8));
    exporter.add(formatNumber(guestId, 8));
    exporter.add(dateFormat.format(timestamp), 8);
    exporter.add(formatTime(timestamp), 8);
    exporter.add(formatNumber(getQuantity(line), 3), 3);
    exporter.add(StringUtils.emptyIfNull(getDescription(line)), 25);
    exporter.add(StringUtils.leftPad(getGross(line), 8, ' '), 8);
    exporter.add(
      StringUtils.leftPad(StringUtils.emptyIfNull(line.getProductTypeGroupCode()), 3, ' '),
      3);
    BigDecimal taxTypePercentage =
                                 line.getTaxTypePercentage();
    // The tax percentage is rounded half-up to two decimals before padding, so 9.5 becomes " 9.50"
    // in five characters; a null percentage leaves an empty field.
    exporter.add(
      taxTypePercentage == null
                                ? ""
                                : formatNumber(
                                  taxTypePercentage.setScale(2, BigDecimal.ROUND_HALF_UP),
                                  5),
      5);
    exporter.add(
      dispatchDocumentNumber == null
                                     ? ""
                                     : formatNumber(
                                       dispatchDocumentNumber.getNumber(),
                                       6));
    exporter.add(
      StringUtils.leftPad(StringUtils.emptyIfNull(line.getSalesAgentCode()), 2, ' '),
      2);
    BigDecimal additionalTaxTypePercentage =
                                           line.getAdditionalTaxTypePercentage();
    exporter.add(
      additionalTaxTypePercentage == null
                                          ? ""
                                          : formatNumber(
                                            additionalTaxTypePercentage.setScale(2, BigDecimal.ROUND_HALF_UP),
                                            5));
    // Each finished row ends with CRLF, so the output for n lines is n such rows concatenated.
    sb.append(exporter.getRowAsFixedLength() + "\r\n");
    exporter.clear();
  }

  /**
   * @param line
   * @return gross - or if quantity amount is decimal, quantity * price
   */
  private static String getGross(LeistungLine line)
  {
    // For a fractional quantity the gross is multiplied by it: gross 4.00 and quantity 0.5 give
    // 2.00. For a whole quantity the gross is used unchanged. Either result is rounded half-up to
    // the currency's default digit count.
    Money gross =
                isQuantityAmountDecimal(line.getQuantityAmount())
                                                                 ? line
                                                                   .getGross()
                                                                   .multiply(line.getQuantityAmount())
                                                                 : line.getGross();
    return gross
      .getAmount()
      .setScale(Currency.getDefaultMaxDigits(), RoundingMode.HALF_UP)
      .toPlainString();
  }

  /**
   * 
   * @param line
   * @return description - or if quantity amount is decimal, description and
   *         quantity
   */
  private static String getDescription(LeistungLine line)
  {
    return isQuantityAmountDecimal(line.getQuantityAmount())
      ? getDescriptionWithQuantityAmount(line)
      : line.getDescription();
  }

  /*
   * Edit description with quantity if quantity amount is decimal
   */
  private static String getDescriptionWithQuantityAmount(LeistungLine line)
  {
    // The description is shortened so that the description, a space and the quantity fit in 25
    // characters. For a 24-character description and quantity 0.5, the combined 28 characters give
    // lengthOwer25 = 3, so 21 characters are kept and the result is 21 + 1 + 3 = 25. Short
    // descriptions stay whole.
    String newDescription =
                          line.getDescription()
                              + " "
                              + line.getQuantityAmount().toString();
    int lengthOwer25 = 0;
    if (newDescription.length() > 25)
      lengthOwer25 = newDescription.length() - 25;

    BigDecimal descriptionLength =
                                 new BigDecimal(line.getDescription().length());
    String subString =
                     line.getDescription().substring(
                       0,
                       descriptionLength.intValue() - lengthOwer25);
    return subString + " " + line.getQuantityAmount();
  }

  private static boolean isQuantityAmountDecimal(BigDecimal quantityAmount)
  {
    // Compares the amount with its truncated integer part: 2.00 equals 2, so it is not decimal,
    // while 1.5 differs from 1, so it is.
    return !(quantityAmount.compareTo(new BigDecimal(quantityAmount
      .intValue())) == 0);
  }

  private static BigDecimal getQuantity(LeistungLine line)
  {
    // A fractional quantity is exported as 1 because the gross already holds the multiplied total.
    // A whole quantity is set to scale 0, so 3.00 becomes 3.
    if (isQuantityAmountDecimal(line.getQuantityAmount()))
      return BigDecimal.ONE.setScale(0, BigDecimal.ROUND_HALF_UP);
    else
      return line.getQuantityAmount().setScale(
        0,
        BigDecimal.ROUND_HALF_UP);
  }

  private String formatNumber(Number value, int fieldLength)
  {
    // Right-aligns the value's text in a field of fieldLength characters padded with spaces.
    return StringUtils.leftPad(StringUtils.emptyIfNull(value), fieldLength, ' ');
  }
}

/*
 * Payment methods, each with an integer code written as text; ALREADY_PAYED gives "2".
 */
package si.quasara.blagajna.eslog.icl;

public enum IclPaymentType
{
  MUST_BE_PAYED(0),
  DIRECT_CHARGE(1),
  ALREADY_PAYED(2),
  NOT_PAYABLE(3);

  private int value;

  IclPaymentType(int value)
  {
    this.value = value;
  }

  public String getXmlValue()
  {
    return String.valueOf(value);
  }
}

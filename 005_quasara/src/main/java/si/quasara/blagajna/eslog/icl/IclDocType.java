/*
 * Document kinds of the envelope, each with the four-digit code written to doc_type.
 */
package si.quasara.blagajna.eslog.icl;

public enum IclDocType
{
  E_POVRATNICA("0001"),
  E_RACUN("0002"),
  E_PRIJAVA_ODJAVA("0003");

  private String xmlValue;

  IclDocType(String xmlValue)
  {
    this.xmlValue = xmlValue;
  }

  public String getXmlValue()
  {
    return xmlValue;
  }
}

/*
 * JAXB writes the annotated fields, not the getters, into a transaction message that carries the
 * REVENUE command, a reference number and a Revenue payload.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "transaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class RevenueRequest extends FidelityRequest implements ReferenceHolderRequest {

	@XmlElement(name = "reference")
	private int reference;

	@XmlElement(name = "revenue")
	private Revenue revenue;

	public RevenueRequest() {
		super(FidelityCommand.REVENUE);
		// The reference is fixed once, at construction, from the inherited
		// getTransactionCounter(), so it must be read after the superclass constructor has run.
		this.reference = getTransactionCounter();
	}

	@Override public int getReference() {
		return reference;
	}

	public Revenue getRevenue() {
		return revenue;
	}

	/**
	 * The revenue element is left out of the XML while this stays null.
	 */
	public void setRevenue(Revenue revenue) {
		this.revenue = revenue;
	}
}

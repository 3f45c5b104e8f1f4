/*
 * One tax rate's line on the bill, giving the rate, taxable base and tax; JAXB marshals it from
 * the fields, which are set as given.
 */
package si.quasara.mbills.data.document;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Tax {
	private BigDecimal percent;
	private BigDecimal base;
	private BigDecimal tax;

	public void setPercent(BigDecimal percent) {
		this.percent = percent;
	}

	public void setBase(BigDecimal base) {
		this.base = base;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}
}

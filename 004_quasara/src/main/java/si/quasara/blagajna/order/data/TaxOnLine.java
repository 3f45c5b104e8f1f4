/*
 * Embedded tax data on a line: the tax type plus a separately stored copy of its percentage. The
 * copy is taken when the line is built from a tax type, so later changes to the tax type do not
 * alter a stored rate unless setPercentage is called again. updateToSession swaps the lazily
 * loaded tax type for the one HibernateUtils.loadInSession returns for the given session.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.HibernateUtils;

@Embeddable
public class TaxOnLine {

	@Column(name = "tax_percentage", scale = 2, precision = 5, nullable = true)
	private BigDecimal percentage;

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	private TaxType taxType;

	/**
	 * No-argument constructor for JPA; it leaves both fields null.
	 */
	protected TaxOnLine() {
		super();
	}

	/**
	 * Re-reads the percentage from the source's tax type rather than copying the source's stored
	 * percentage.
	 */
	public TaxOnLine(TaxOnLine taxOnLine) {
		this(taxOnLine.getTaxType());
	}

	/**
	 * The percentage goes through setPercentage, so a tax type whose percentage is null, has more
	 * than 2 decimals or exceeds 999.99 makes construction fail.
	 */
	public TaxOnLine(TaxType taxType) {
		super();
		setPercentage(taxType.getPercentage());
		setTaxType(taxType);
	}

	public BigDecimal getPercentage() {
		return percentage;
	}

	/**
	 * Converts the percentage to a fraction, for example 22.00 becomes 0.2200. Requires a
	 * percentage to be present.
	 */
	public BigDecimal getMathValue() {
		return percentage.movePointLeft(2);
	}

	/**
	 * The limits match the column's precision 5 and scale 2. For example, 22.5 is accepted, 22.125
	 * is rejected for its scale and 1000 is rejected for its size.
	 */
	public void setPercentage(BigDecimal percentage) {
		if (percentage == null)
			throw new BusinessException(I18n.i18n("TaxTOnLine.NullPercentege", "Rate should not be null!"));
		if (percentage.scale() > 2)
			throw new BusinessException(I18n.i18n("TaxOnLine.ScaleException", "Tax on line can only have 2 decimal places"));
		if (percentage.compareTo(new BigDecimal("999.99")) > 0)
			throw new BusinessException(I18n.i18n("TaxOnLine.SizeException", "Maximum tax on line is 999.99%"));
		this.percentage = percentage;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public void setTaxType(TaxType taxType) {
		this.taxType = taxType;
	}

	public void updateToSession(Session session) {
		taxType = HibernateUtils.loadInSession(session, this.taxType);
	}

}

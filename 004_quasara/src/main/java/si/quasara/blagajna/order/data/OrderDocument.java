/*
 * Base for persisted documents that belong to an order and store totals derived from their own
 * order lines. Each subclass supplies its lines through getOrderLines. Both save methods run
 * recalculateTotals before delegating to Document, so the stored totals always match the lines at
 * save time. The two totals share one currency column, which only the gross total writes.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;

@MappedSuperclass
public abstract class OrderDocument extends Document
{
	/**
	 * Lazily loaded owning order; the join column is non-nullable, so a document must be attached
	 * to an order before it is persisted.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(nullable=false)
	private Order order;

	@Embedded 
	@AttributeOverrides({ 
		@AttributeOverride(name = "amount", column = @Column(name = "gross_total_amount", 
				scale = 8, precision = 19, nullable = false) ), 
		@AttributeOverride(name = "currency", 
				column = @Column(name = "currency", length = 3, nullable = false) ) })	
	private Money grossTotal;
	
	/**
	 * The net total maps its currency to the same "currency" column as the gross total but marks
	 * it insertable and updatable false, so the gross total's currency is the one written.
	 */
	@Embedded 
	@AttributeOverrides({ 
		@AttributeOverride(name = "amount", column = @Column(name = "net_total_amount", 
				scale = 8, precision = 19, nullable = false) ), 
		@AttributeOverride(name = "currency", 
				column = @Column(name = "currency", length = 3, insertable = false, updatable = false, nullable = false) ) })	
	private Money netTotal;

	protected OrderDocument()
	{
		
	}
	
	protected OrderDocument(Order order)
	{
		this.order = order;
	}
	
	public Order getOrder()
	{
		return order;
	}
	
	/**
	 * Null on a new instance until recalculateTotals runs or the entity is loaded.
	 */
	public Money getGrossTotal()
	{
		return grossTotal;
	}
	
	/**
	 * Reads the currency from the gross total, so it needs the gross total to be set.
	 */
	public Currency getCurrency()
	{
		return grossTotal.getCurrency();
	}
	
	public Money getNetTotal()
	{
		return netTotal;
	}
	
	@Override
	public void save(Session session)
	{
		recalculateTotals();
		super.save(session);
	}
	
	@Override
	public void save()
	{
		recalculateTotals();
		super.save();
	}
	
	/**
	 * Gross is computed before net; each value comes from the current result of getOrderLines.
	 */
	public void recalculateTotals()
	{
		grossTotal = calculateGrossTotal();
		netTotal = calculateNetTotal();
	}
	
	private Money calculateGrossTotal()
	{
		Money total = OrderLine.calculateGrossTotal(getOrderLines(), true, true);
		// A null sum, such as one from a document with no lines, is stored as zero rather than
		// null, because the amount columns are non-nullable.
		if (total == null) {
		    return new Money(BigDecimal.ZERO);
		}
		return total.round();
	}

	
	private Money calculateNetTotal()
	{
		Money total = OrderLine.calculateNetTotal(getOrderLines(), true);
        if (total == null) {
            return new Money(BigDecimal.ZERO);
        }
        return total.round();
	}
	
	public abstract List<OrderLine> getOrderLines();

	public Discount getDiscount()
	{
		return getOrder().getDiscount();
	}
	
	/**
	 * Only reassigns the owning order; totals are not recalculated here.
	 */
	public void moveTo(Order order)
	{
		this.order = order;
	}
}

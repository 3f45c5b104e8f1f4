/*
 * Turns one Slorder order item into an OrderLine. The product is found by the digits of the item's
 * POS id, with a placeholder product as the fallback. Quantity and unit price come from the item
 * and the tax type from the product, and the item's labels and comment are added as a line
 * comment.
 */
package si.quasara.blagajna.common.cashregister.slorder.notifications;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.StringUtils;
import si.quasara.slorder.ecr.notifications.OrderItem;

public class OrderItemConverter {

	private static final Logger LOG = Logger.getLogger(OrderItemConverter.class);

	public OrderLine convert(OrderItem item, Session session) {
		OrderLine orderLine = createOrderLine(session, item);
		// For a hardcoded product the Slorder product name is already a comment, so this one comes
		// after it.
		String comment = buildComment(item);
		if (!comment.isEmpty()) {
			orderLine.addComment(comment);
		}
		return orderLine;
	}

	private String buildComment(OrderItem item) {
		String comment = item.getComment();
		// Mandatory and optional labels merge into a Set, so a label in both lists appears once
		// and in no guaranteed order; a non-empty item comment is appended after a comma.
		return StringUtils.build(
			(Collection) Stream.concat(item.getMandatoryLabels().stream(), item.getOptionalLabels().stream()).collect(Collectors.toSet()), ", "
		) + (StringUtils.isEmptyOrNull(comment) ? "" : ", " + comment);
	}

	@NotNull
	private OrderLine createOrderLine(Session session, OrderItem item) {
		CatalogProduct catalogProduct = getCatalogProduct(session, item.getProductPosId());
		return createOrderLine(catalogProduct, item.getQuantity(), item.getUnitPrice(), item.getProductName());
	}

	@NotNull
	private OrderLine createOrderLine(CatalogProduct catalogProduct, BigDecimal amount, BigDecimal unitPrice, String name) {
		OrderLine orderLine = new OrderLine(catalogProduct, amount, new Money(unitPrice), catalogProduct.getTaxType());
		// For a hardcoded product type the Slorder product name is kept as a comment, so the line
		// still tells what was ordered.
		if(catalogProduct.getProductType().isHardcoded()) {
			orderLine.addComment(name);
		}
		return orderLine;
	}

	private CatalogProduct getCatalogProduct(Session session, String posId) {
		if(!StringUtils.isEmptyOrNull(posId)) {
			try {
				// Throws NumberFormatException when posId yields no digits or too many for a long;
				// that is logged and the fallback is used.
				long catalogProductId = Long.parseLong(StringUtils.extractDigits(posId));
				CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class, catalogProductId);
				if(catalogProduct != null) {
					return catalogProduct;
				}
			} catch(NumberFormatException e) {
				LOG.error("PosId not a number: " + posId, e);
			}
		} else {
			LOG.error("PosId not set");
		}
		// Reached when posId is empty, unparsable or names no stored product.
		return UnknownSlorderProductProvider.getInstance().get(session);
	}

}

/*
 * Turns one Wolt order item into cash-register order lines: one main line, plus one line for each
 * option that carries a usable POS ID. An option whose POS ID starts with GA names the main
 * product in place of the item's own POS ID. Options with no usable POS ID become comments on the
 * main line instead. The main unit price is the item's unit price less the priced sub-product
 * options, so all lines together total item count × unit price. POS IDs are resolved to catalog
 * products by their digits, falling back to the unknown Wolt product.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.ordering.wolt.order.v2.dto.Item;
import si.quasara.ordering.wolt.order.v2.dto.Option;

public class ItemConverter {

	private static final Logger LOG = Logger.getLogger(ItemConverter.class);
	public static final String MAIN_PRODUCT_OPTION_PREFIX = "GA";

	/**
	 * There is only one main product for the item. All other options are related to the main product
	 */
	public List<OrderLine> convert(Item item, Session session) {

		// This is the GA-stripped ID when a GA option exists, so the loop below must compare
		// options against the stripped form.
		String mainPosId = findMainPosId(item);

		OrderLine orderLine = createOrderLine(session, mainPosId, getMainLinePrice(item), item.getCount(), getName(item));

		// Missing substitution settings count as not allowed.
		boolean substitutionAllowed = item.getSubstitutionSettings() != null && item.getSubstitutionSettings().isAllowed();

		if (substitutionAllowed) {
			orderLine.addComment("dovoljena zamenjava");
		}

		List<OrderLine> list = new ArrayList<>();
		list.add(orderLine);

		for (Option option: item.getOptions()) {

			String optionPosId = getOptionPosId(option);

			// Skips GA options and any option whose POS ID equals the main one. For example, a
			// GA123 option makes main ID 123, so an option with plain ID 123 adds no second line.
			if (!isMainPosId(optionPosId) && (mainPosId == null || !mainPosId.equals(optionPosId))) {

				String optionValue = option.getValue();

				// A null, empty or rejected POS ID turns the option into a comment. A count of 3
				// appends " (3x)".
				if (StringUtils.isEmptyOrNull(optionPosId)) {
					if (CommentFilter.getInstance().shouldDisplay(optionValue)) {
						orderLine.addComment("\n" +
								optionValue +
								(option.getCount() > 1 ? " (" + option.getCount() + "x)" : ""));
					}
				} else {
					// The option count is per item. For example, 2 extras on an item ordered 3
					// times gives a line of 6.
					int amount = option.getCount() * item.getCount();
					OrderLine subproductOrderLine = createOrderLine(session, optionPosId, toMoney(option.getPrice()), amount, optionValue);
					list.add(subproductOrderLine);
				}
			}
		}
		return list;
	}

	@NotNull
	protected Money getMainLinePrice(Item item) {
		// Example: unit price 10.00 with an option of ID 45 priced 1.50 and count 2 gives 10.00 −
		// 3.00 = 7.00. Options without an ID and GA options are not subtracted.
		Money price = toMoney(item.getItemPrice().getUnitPrice());
		for (Option option: item.getOptions()) {
			String optionPosId = getOptionPosId(option);
			if (!StringUtils.isEmptyOrNull(optionPosId) && !isMainProductOption(option)) {
				Money optionPrice = toMoney(option.getPrice());
				price = price.subtract(optionPrice.multiply(new BigDecimal(option.getCount())));
			}
		}
		return price;
	}

	/**
	 * Only the first GA option's value is appended, for example "Pizza" + " " + "Large".
	 */
	private String getName(Item item) {
		for (Option option: item.getOptions()) {
			if (isMainProductOption(option)) {
				return item.getName() + " " + option.getValue();
			}
		}
		return item.getName();
	}

	public static Money toMoney(si.quasara.ordering.wolt.order.v2.dto.Money price) {
		return new Money(price.getAmount());
	}

	private boolean isMainProductOption(Option option) {
		String posId = getOptionPosId(option);
		return isMainPosId(posId);
	}

	private boolean isMainPosId(String posId) {
		return !StringUtils.isEmptyOrNull(posId) && posId.startsWith(MAIN_PRODUCT_OPTION_PREFIX);
	}

	@Nullable
	protected String getOptionPosId(Option option) {
		// valuePosId takes priority over posId. The result stays null only when both are null.
		String posId = ObjectUtils.coalesce(option.getValuePosId(), option.getPosId());
		if (posId != null) {
			// Keeps empty, GA-prefixed or all-digit IDs. Any other value, such as "12A", is logged
			// and replaced by "", which makes the option a comment.
			if (posId.isEmpty() || posId.startsWith(MAIN_PRODUCT_OPTION_PREFIX) || StringUtils.extractDigits(posId).length() == posId.length()) {
			} else {
				LOG.warn("Ignoring POS ID value " + posId + " on option " + option.getName());
				posId = "";
			}
		}
		return posId;
	}

	protected String findMainPosId(Item item) {

		for (Option option: item.getOptions()) {
			if (isMainProductOption(option)) {
				String posId = getOptionPosId(option);
				LOG.info("Found main product as option for item " + item.getName() + " with option POS ID " + posId);
				// Only the first GA is removed, so "GA123" becomes "123".
				return posId.replaceFirst(MAIN_PRODUCT_OPTION_PREFIX, "");
			}
		}

		// When there is no GA option, the item's own POS ID is used and may be null. That leads to
		// the unknown product.
		return item.getPosId();
	}

	@NotNull
	private OrderLine createOrderLine(Session session, String posId, Money unitPrice, int amount, String name) {

		CatalogProduct catalogProduct = getCatalogProduct(session, posId);

		return createOrderLine(catalogProduct, amount, unitPrice, name);
	}

	@NotNull
	private OrderLine createOrderLine(CatalogProduct catalogProduct, int amount, Money unitPrice, String name) {
		OrderLine orderLine = new OrderLine(
				catalogProduct,
				new BigDecimal(amount),
				unitPrice,
				catalogProduct.getTaxType());

		// The Wolt name is kept as a comment only on hardcoded products such as the unknown
		// product, where the catalog name would not show what was ordered.
		if (catalogProduct.getProductType().isHardcoded()) {
			orderLine.addComment(name);
		}
		return orderLine;
	}

	private CatalogProduct getCatalogProduct(Session session, String posId) {

		if (!StringUtils.isEmptyOrNull(posId)) {
			try {
				// Non-digits are stripped before parsing, so "GA" prefixes and separators are
				// ignored. A number too large for a long throws and falls back.
				long catalogProductId = Long.parseLong(StringUtils.extractDigits(posId));
				CatalogProduct catalogProduct = (CatalogProduct) session.get(CatalogProduct.class, catalogProductId);
				if (catalogProduct != null) {
					return catalogProduct;
				}
			} catch (NumberFormatException e) {
				LOG.error("PosId not a number: " + posId, e);
			}
		} else {
			LOG.error("PosId not set");
		}

		// Used for an empty ID, an unparsable ID or an ID with no matching catalog product, so a
		// line is always created.
		return UnknownWoltProductProvider.getInstance().get(session);
	}
}

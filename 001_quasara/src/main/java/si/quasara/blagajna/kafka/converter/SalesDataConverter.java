/*
 * Turns one order line, together with its sales order and values supplied by the caller, into a
 * flat SalesData record. A single lazily created instance serves every caller. serialize reads the
 * price, tax and discount from the line and converts the real-estate identifier string through a
 * helper. It then passes everything positionally to the SalesData constructor.
 */
package si.quasara.blagajna.kafka.converter;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.kafka.dto.SalesData;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.RealEstateIdentifier;

public class SalesDataConverter {

	private static SalesDataConverter instance;

	/**
	 * The instance is created on the first call, and every later call returns that same instance.
	 */
	public static SalesDataConverter getInstance() {
		if (instance == null) {
			instance = new SalesDataConverter();
		}
		return instance;
	}

	private SalesDataConverter() {
	}

	public SalesData serialize(SalesOrder salesOrder, OrderLine orderLine, Long taxNumber, String orgUnitName, String workstationQuasaraUuid, String fiscalizationRealEstateIdentifier) {
		// A line without a gross unit price is treated as Money.ZERO, so the amount and the
		// currency code below come from that zero value instead of failing on null.
		Money grossUnitPrice = ObjectUtils.coalesce(orderLine.getGrossUnitPrice(), Money.ZERO);
		TaxOnLine taxOnLine = orderLine.getTaxOnLine();
		Discount discount = orderLine.getDiscount();
		// A null or empty identifier string becomes RealEstateIdentifier.EMPTY, so the three
		// real-estate getters below are always called on an object.
		RealEstateIdentifier realEstateIdentifier = toRealEstateIdentifier(fiscalizationRealEstateIdentifier);
		// The arguments are positional. orgUnitName fills businessPremisesName and
		// workstationQuasaraUuid fills workstationId. A missing tax is sent as null, but a
		// missing discount is sent as zero.
		return new SalesData(taxNumber,
				orgUnitName,
				workstationQuasaraUuid,
				realEstateIdentifier.getCadastralNumber(),
				realEstateIdentifier.getBuildingNumber(),
				realEstateIdentifier.getBuildingSectionNumber(),
				String.valueOf(salesOrder.getId()),
				salesOrder.getNumber().getFullNumber(),
				orderLine.getProductName(),
				orderLine.getComment(),
				orderLine.getQuantity().getAmount(),
				grossUnitPrice.getAmount(),
				grossUnitPrice.getCurrency().getCode(),
				taxOnLine != null ? taxOnLine.getPercentage() : null,
				discount != null ? discount.getPercentage() : BigDecimal.ZERO,
				orderLine.getCreatedTimestamp(),
				salesOrder.getSalesAgentPublicName(),
				salesOrder.getServicePointsAsString());
	}

	/**
	 * Only a non-empty string is parsed through the RealEstateIdentifier constructor. Anything
	 * else returns the shared EMPTY value.
	 */
	private RealEstateIdentifier toRealEstateIdentifier(String fiscalizationRealEstateIdentifier) {
		if (!StringUtils.isEmptyOrNull(fiscalizationRealEstateIdentifier)) {
			return new RealEstateIdentifier(fiscalizationRealEstateIdentifier);
		}
		return RealEstateIdentifier.EMPTY;
	}
}

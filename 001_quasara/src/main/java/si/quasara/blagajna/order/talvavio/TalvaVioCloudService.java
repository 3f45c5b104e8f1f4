/*
 * Wraps the TalvaVio cloud API client for listing, reading and flagging purchase documents and for
 * sending dispatch documents. A single lazily created instance holds one client, which is built
 * from TalvaVioCloudServiceProvider when getInstance is first called. Every API exception is
 * logged and turned into a UserException with a localized message, and non-OK response statuses
 * are reported the same way. Dispatch documents are mapped field by field to the API's document
 * DTO, with the default party as supplier.
 */
package si.quasara.blagajna.order.talvavio;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.talvavio.TalvaVioCloudApiException;
import si.quasara.talvavio.TalvaVioCloudServiceApiClient;
import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentAttribute;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;
import si.quasara.talvavio.cloudservice.dto.DocumentResponse;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.talvavio.cloudservice.dto.ResponseStatus;
import si.quasara.adyen.terminal.common.StringUtils;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;

public class TalvaVioCloudService {
	private static final Logger LOG = Logger.getLogger(TalvaVioCloudService.class);

	private final TalvaVioCloudServiceApiClient client;

	/**
	 * The client is fetched once, so credentials read by the provider apply for the rest of the
	 * process.
	 */
	private TalvaVioCloudService() {
		this.client = TalvaVioCloudServiceProvider.getClient();
	}

	/**
	 * Holder class: the JVM creates the instance on first access to getInstance, and class
	 * initialization makes that creation thread-safe.
	 */
	private static class InstanceHolder {
		private static final TalvaVioCloudService instance = new TalvaVioCloudService();
	}

	public static TalvaVioCloudService getInstance() {
		return InstanceHolder.instance;
	}

	public List<ListDocument> getDocuments(Date from, Date to, String supplierVAT, boolean onlyUnread) {
		try {
			return client.getDocumentList(from, to, supplierVAT, onlyUnread);
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
			// handleServiceError always throws, so these fallback returns only satisfy the
			// compiler.
			return Collections.emptyList();
		}
	}

	public Document getDocument(Long documentId) {
		try {
			return client.getDocument(documentId);
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
			return null;
		}
	}

	public void setDocumentRead(Long documentId) {
		try {
			client.setDocumentAttribute(documentId, DocumentAttribute.READ);
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
		}
	}

	public void setDocumentArchived(Long documentId) {
		try {
			client.setDocumentAttribute(documentId, DocumentAttribute.ARCHIVED);
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
		}
	}

	public void setDocumentUnread(Long documentId) {
		try {
			client.setDocumentAttribute(documentId, DocumentAttribute.UNREAD);
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
		}
	}

	/**
	 * A response status other than OK becomes a UserException that carries the status code.
	 */
	public void setDocumentItemsCount(Long documentId, int itemsCount) {
		try {
			ResponseStatus responseStatus = client.setDocumentItemsCount(documentId, itemsCount);
			if (responseStatus != ResponseStatus.OK) {
				throw new UserException(I18n.i18n("TalvaVioCloudService.Error", "A service error has occurred! Code: ") + responseStatus.getCode());
			}
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
		}
	}

	public void sendDispatchDocument(DispatchDocument dispatchDocument) {
		try {
			DocumentResponse documentResponse = client.sendDocument(convertDispatchDocumentToARDocument(dispatchDocument));
			// Any status string other than "100:OK" is reported to the user together with the raw
			// status.
			if (!documentResponse.getStatus().equals("100:OK")) {
				throw new UserException(I18n.i18n("TalvaVioCloudService.Error", "A service error has occurred! Code: ") + documentResponse.getStatus());
			}
		} catch (TalvaVioCloudApiException e) {
			handleServiceError(e);
		}
	}

	/**
	 * Maps the dispatch document to a cloud Document, using its timestamp as both document and
	 * service date and its gross total as the amount. The purchaser's full address, or an empty
	 * string when it has none, becomes the customer street.
	 */
	private Document convertDispatchDocumentToARDocument(DispatchDocument dispatchDocument) {
		Document document = new Document();
		document.setType(2);
		document.setNumber(dispatchDocument.getNumber().getFullNumber());
		document.setDate(dispatchDocument.getDocumentTimestamp());
		document.setServiceDate(dispatchDocument.getDocumentTimestamp());
		document.setAmount(dispatchDocument.getGrossTotal().getAmount());
		PartySummary customer = dispatchDocument.getPurchaser();
		document.setCustomerName(customer.getName());
		document.setCustomerVAT(customer.getVatNumber());
		document.setCustomerBUStreet(customer.getGeographicAddress() != null ? customer.getGeographicAddress().getFullAddress() : "");
		document.setSupplierName(Party.defaultParty().getName());
		document.setSupplierVAT(Party.defaultParty().getVatNumber());
		for (OrderLine line : dispatchDocument.getOrderLines()) {
			DocumentLine newDocumentLine = new DocumentLine();
			// Products without a barcode, whether null or empty, send their id as the EAN, so each
			// line has an identifier.
			newDocumentLine.setEAN(StringUtils.isEmptyOrNull(line.getProductType().getBarcode())
					? line.getProductType().getId().toString() : line.getProductType().getBarcode());
			newDocumentLine.setName(line.getProductType().getName());
			newDocumentLine.setAmount(line.getQuantity().getAmount());
			newDocumentLine.setPrice(line.getNetUnitPrice().getAmount());
			// Lines without a discount send a zero percentage.
			newDocumentLine.setDiscount(line.getDiscount() != null ? line.getDiscount().getPercentage() : BigDecimal.ZERO);
			newDocumentLine.setVAT(line.getTaxOnLine().getPercentage());
			document.addDocumentLine(newDocumentLine);
		}
		return document;
	}

	/**
	 * Logs the API exception and throws a generic localized UserException, so callers never see
	 * the API exception itself.
	 */
	private void handleServiceError(TalvaVioCloudApiException e) {
		LOG.error(e);
		throw new UserException(I18n.i18n("TalvaVioCloudService.Error", "A service error has occurred!"));
	}

}

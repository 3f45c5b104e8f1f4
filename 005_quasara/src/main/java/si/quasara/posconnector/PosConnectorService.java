/*
 * Offers point-of-sale operations as a JAX-WS web service: create a sales order with lines, add
 * lines, issue its invoice, and list or read catalogs. Each call opens its own Hibernate session
 * and closes it in a finally block. Writes are saved in one transaction, committed only after the
 * order has been prepared in memory. Clients keep the PosConnectorOrder from createSalesOrder and
 * send it back, and the order is reloaded by id each time. Known input errors raise a typed
 * PosConnectorException, and any other exception is wrapped as UNEXPECTED_EXCEPTION.
 */
package si.quasara.posconnector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.StandaloneService;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.DummyFiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.posconnector.PosConnectorException.ExceptionType;

@WebService
public class PosConnectorService extends StandaloneService {

	public PosConnectorService() {
	}

	/**
	 * Checks the sales agent and the optional service point, then builds a SALE order for the
	 * current organisation unit using the workstation's order variant. It adds the lines, opens
	 * the order and saves it in one transaction. The returned handle carries the full order
	 * number, the given service point code and the new id.
	 */
	public PosConnectorOrder createSalesOrder(
			@WebParam(name = "orderLines") List<PosConnectorOrderLine> orderLines,
			@WebParam(name = "servicePointCode") String servicePointCode,
			@WebParam(name = "salesAgentCode") String salesAgentCode)
			throws PosConnectorException {
		Session session = HibernateUtils.createSession();
		try {
			Party salesAgent = PartyDAO.getInstance(session).findByCode(
					salesAgentCode);
			if (salesAgent == null) {
				throw new PosConnectorException("Sales agent code: "
						+ salesAgentCode,
						ExceptionType.INVALID_SALES_AGENT_CODE);
			}

			// Loads the current organisation unit through this request's session.
			Party orgUnit = HibernateUtils.loadInSession(session,
					Party.currentOrganizationUnit());

			SalesOrder salesOrder = new SalesOrder(SalesOrderType.SALE,
					PartySummary.create(orgUnit), salesAgent);
			// A null code skips the service point. An unknown code rejects the request before
			// anything is saved.
			if (servicePointCode != null) {
				ServicePoint servicePoint = ServicePointDAO.getInstance(
						session).findByCode(servicePointCode);
				if (servicePoint == null) {
					throw new PosConnectorException("Service point code: "
							+ servicePointCode,
							ExceptionType.INVALID_SERVICE_POINT_CODE);
				}
				salesOrder.addServicePoint(servicePoint);
			}
			salesOrder.setVariant(Workstation.currentWorkstation()
					.getOrderVariant());

			// If any product code is unknown, the exception leaves before open() and save, so no
			// order is stored.
			addOrderLinesToSalesOrder(orderLines, salesOrder, session);

			salesOrder.open();

			// The transaction starts only after all checks have passed, so a rejected request
			// writes nothing.
			Transaction tx = session.beginTransaction();
			salesOrder.save(session);
			tx.commit();

			return new PosConnectorOrder(salesOrder.getNumber()
					.getFullNumber(), servicePointCode, salesOrder.getId());
		} catch (PosConnectorException e) {
			// Typed exceptions pass through unchanged, so the client sees the specific
			// ExceptionType. Every other exception becomes UNEXPECTED_EXCEPTION.
			throw e;
		} catch (Exception e) {
			throw new PosConnectorException(e,
					ExceptionType.UNEXPECTED_EXCEPTION);
		} finally {
			session.close();
		}
	}

	/**
	 * Reloads the order by id, appends the lines and saves. The whole batch is rejected at the
	 * first unknown product code, before the transaction starts.
	 */
	@WebMethod
	public void addOrderLines(
			@WebParam(name = "connectorOrder") PosConnectorOrder connectorOrder,
			@WebParam(name = "orderLines") List<PosConnectorOrderLine> orderLines)
			throws PosConnectorException {
		Session session = HibernateUtils.createSession();
		try {
			SalesOrder salesOrder = findSalesOrder(
					connectorOrder, session);
			addOrderLinesToSalesOrder(orderLines, salesOrder, session);

			Transaction tx = session.beginTransaction();
			salesOrder.save(session);
			tx.commit();
		} catch (PosConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new PosConnectorException(e,
					ExceptionType.UNEXPECTED_EXCEPTION);
		} finally {
			session.close();
		}
	}

	@WebMethod
	public String issueInvoice(
			@WebParam(name = "connectorOrder") PosConnectorOrder connectorOrder)
			throws PosConnectorException {
		Session session = HibernateUtils.createSession();

		try {
			SalesOrder salesOrder = findSalesOrder(
					connectorOrder, session);
			// Issues and dispatches the invoice in memory. It is then fiscalised if the global
			// settings require it, and only afterwards are the order and invoice saved together.
			Invoice invoice = salesOrder.issueInvoiceAndDispatch();

			if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
				FiscalisationManagerFactory.getInstance().decorateInvoice(
						invoice, new DummyFiscalisationErrorHandler());
			}

			Transaction tx = session.beginTransaction();
			salesOrder.save(session);
			invoice.save(session);
			tx.commit();

			// Mirroring runs after the commit. A failure here is reported as UNEXPECTED_EXCEPTION
			// even though the order and invoice are already stored.
			ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);

			return invoice.getNumber().getFullNumber();
		} catch (PosConnectorException e) {
			throw e;
		} catch (Exception e) {
			throw new PosConnectorException(e,
					ExceptionType.UNEXPECTED_EXCEPTION);
		} finally {
			session.close();
		}
	}

	/**
	 * Writes the message to standard output and returns nothing.
	 */
	@WebMethod
	public void sendMessage(@WebParam(name = "message") String message)
			throws PosConnectorException {
		System.out.println(message);
	}

	/**
	 * Returns only the id, name and description of each catalog, with no categories or products.
	 * Clients pass one of these ids to getCatalog.
	 */
	@WebMethod
	public List<PosConnectorCatalogDescriptor> getAvailableCatalogs()
			throws PosConnectorException {
		Session session = HibernateUtils.createSession();
		try {
			try {
				List<PosConnectorCatalogDescriptor> availableCatalogs = new ArrayList<>();

				for (Catalog catalog : CatalogDAO.getInstance(session)
						.findAll()) {
					availableCatalogs.add(new PosConnectorCatalogDescriptor(
							catalog.getId(), catalog.getName(), catalog
							.getDescription()));
				}

				return availableCatalogs;
			} catch (Exception e) {
				throw new PosConnectorException(e,
						ExceptionType.UNEXPECTED_EXCEPTION);
			}
		} finally {
			session.close();
		}
	}

	/**
	 * The parameter holds the catalog id given to PosConnectorCatalog. That constructor opens and
	 * closes its own session, so none is opened here.
	 */
	@WebMethod
	public PosConnectorCatalog getCatalog(
			@WebParam(name = "catalogCode") Long catalogId)
					throws PosConnectorException {

		try {
			return new PosConnectorCatalog(catalogId);
		} catch (Exception e) {
			throw new PosConnectorException(e,
					ExceptionType.UNEXPECTED_EXCEPTION);
		}
	}

	/**
	 * Looks the order up by id only, passing true as the second argument of findById. The number
	 * is used only in the error message.
	 */
	private SalesOrder findSalesOrder(PosConnectorOrder connectorOrder,
			Session session) throws PosConnectorException {
		SalesOrder salesOrder = SalesOrderDAO.getInstance(session)
				.findById(connectorOrder.getSalesOrderId(), true);
		if (salesOrder == null) {
			throw new PosConnectorException("Sales order id (number): "
					+ connectorOrder.getSalesOrderId() + "("
					+ connectorOrder.getSalesOrderNumber() + ")",
					ExceptionType.NON_EXISTING_SALES_ORDER);
		}

		return salesOrder;
	}

	/**
	 * Resolves each line's product by code and appends an OrderLine with the requested amount and
	 * the product's current active price. For example, with codes A, B and X where X is unknown, A
	 * and B are appended, X throws NON_EXISTING_CATALOG_PRODUCT, and the caller saves nothing. A
	 * null list throws, and callers wrap that as UNEXPECTED_EXCEPTION.
	 */
	private void addOrderLinesToSalesOrder(
			List<PosConnectorOrderLine> orderLines, SalesOrder salesOrder,
			Session session) throws PosConnectorException {
		for (PosConnectorOrderLine connectorOrderLine : orderLines) {
			CatalogProduct catalogProduct = CatalogProductDAO
					.getInstance(session).findByCode(
							connectorOrderLine.getCatalogProductCode());
			if (catalogProduct == null) {
				throw new PosConnectorException("Catalog product code: "
						+ connectorOrderLine.getCatalogProductCode(),
						ExceptionType.NON_EXISTING_CATALOG_PRODUCT);
			}

			salesOrder.getOrderLines().add(
					new OrderLine(catalogProduct, connectorOrderLine
							.getAmount(), catalogProduct
							.getActivePrice(new RuleContext())));
		}
	}

	/**
	 * Initialises the application from the configuration file found through argv. It then
	 * publishes a new service instance as a standalone JAX-WS endpoint at a fixed local address.
	 */
	public static void main(String[] argv) throws IOException {
		initApplication(getConfFile(Logger.getLogger(PosConnectorService.class), argv));
		Object implementor = new PosConnectorService();
		String address = "http://localhost:9000/PosConnectorService";
		Endpoint.publish(address, implementor);
	}
}

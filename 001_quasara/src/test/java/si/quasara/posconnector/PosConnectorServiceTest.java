package si.quasara.posconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.proxy.ServiceTestProgram;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.posconnector.PosConnectorException.ExceptionType;

/**
 * The POS connector's operations, called as its SOAP endpoint calls them, on the program started as
 * its main starts it (its main publishes at a fixed port, so the operations are called directly): a
 * front end lists the catalogs and opens a sales order for a sales agent; an unknown sales agent and
 * an unknown product are refused.
 */
public class PosConnectorServiceTest {

    @BeforeClass
    public static void startProgram() throws Exception {
        ServiceTestProgram.start(ServiceTestProgram.createDatabase("posconnector"));
        // The order lines are made by the logged-in user, whom the connector's main does not name.
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "ana", "secret");
        ServiceTestProgram.inTransaction(session -> ServiceTestProgram.addCoffee(session, "COF"));
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ServiceTestProgram.stop();
    }

    @Test
    public void frontEndOpensASalesOrderAndUnknownCodesAreRefused() {
        PosConnectorService service = new PosConnectorService();
        List<PosConnectorCatalogDescriptor> catalogs = service.getAvailableCatalogs();
        assertEquals(1, catalogs.size());
        assertEquals("DEFAULT", catalogs.get(0).getName());
        // As the SOAP endpoint writes it to the caller.
        StringWriter xml = new StringWriter();
        JAXB.marshal(new JAXBElement<>(new QName("return"), PosConnectorCatalogDescriptor.class, catalogs.get(0)), xml);
        assertTrue(xml.toString(), xml.toString().contains("<id>" + catalogs.get(0).getId() + "</id>")
                && xml.toString().contains("<name>DEFAULT</name>"));
        xml = new StringWriter();
        JAXB.marshal(service.getCatalog(catalogs.get(0).getId()), xml);
        assertTrue(xml.toString(), xml.toString().contains("<code>COF</code>") && xml.toString().contains("<priceAmount>2.40"));

        PosConnectorOrder order = service.createSalesOrder(Collections.singletonList(line("COF")), null, "default");
        assertNotNull(order.getSalesOrderNumber());
        ServiceTestProgram.inTransaction(session -> assertEquals(0, new BigDecimal("4.80").compareTo(
                SalesOrderDAO.getInstance(session).findById(order.getSalesOrderId(), false).getGrossTotal().getAmount())));

        assertRefused(ExceptionType.INVALID_SALES_AGENT_CODE,
                () -> service.createSalesOrder(Collections.<PosConnectorOrderLine>emptyList(), null, "nobody"));
        assertRefused(ExceptionType.NON_EXISTING_CATALOG_PRODUCT, () -> service.addOrderLines(order, Collections.singletonList(line("NONE"))));
    }

    @Test
    public void linesAddedToAnOrderAreStored() {
        PosConnectorService service = new PosConnectorService();
        PosConnectorOrder order = service.createSalesOrder(Collections.singletonList(line("COF")), null, "default");
        service.addOrderLines(order, Collections.singletonList(line("COF")));
        ServiceTestProgram.inTransaction(session -> assertEquals(0, new BigDecimal("9.60").compareTo(
                SalesOrderDAO.getInstance(session).findById(order.getSalesOrderId(), false).getGrossTotal().getAmount())));
    }

    private static PosConnectorOrderLine line(String code) {
        PosConnectorOrderLine line = new PosConnectorOrderLine();
        line.setCatalogProductCode(code);
        line.setAmount(new BigDecimal("2"));
        return line;
    }

    private static void assertRefused(ExceptionType type, Runnable call) {
        try {
            call.run();
            fail("Not refused: " + type);
        } catch (PosConnectorException e) {
            assertTrue(e.getMessage(), e.getType() == type);
        }
    }
}

/*
 * Serializes one AdyenProcessingEvent with a plain ObjectMapper and reads the output back as a
 * tree. It checks the subtype name, the nested legal entity and business unit, the payload's own
 * type and amount, and EcrEvent.SCHEMA_VERSION.
 */
package si.quasara.ecr.analytics.events;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;

import org.junit.Test;

import si.quasara.ecr.analytics.events.adyen.AdyenChannel;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingData;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingEventType;

public class EcrEventTest {

    @Test
    public void processingEventIsWrittenWithItsSubtypeAndData() throws Exception {
        AdyenProcessingData data = new AdyenProcessingData("psp-1", "12", AdyenChannel.POS, "merchant", "store", "term-1",
                "INV-1", new BigDecimal("9.90"), "EUR", "Connection reset", AdyenProcessingEventType.CONNECTION_RESET);
        AdyenProcessingEvent event = new AdyenProcessingEvent(new LegalEntityInfo("Shop d.o.o.", "12345678"),
                new BusinessUnitInfo("Bar"), "trace", "span", SourceType.ADVANTIK, "POS 1", data);

        // A default mapper is used, so the output rests only on the classes' own annotations.
        String json = new ObjectMapper().writeValueAsString(event);
        JsonNode node = new ObjectMapper().readTree(json);

        assertEquals("ADYEN_PROCESSING_EVENT", node.get("type").asText());
        assertEquals("12345678", node.at("/legalEntityInfo/taxNumber").asText());
        assertEquals("Bar", node.at("/businessUnitInfo/name").asText());
        assertEquals("CONNECTION_RESET", node.at("/data/type").asText());
        // The amount is read as a double, so 9.90 is checked within 0.001 rather than as exact
        // text.
        assertEquals(9.90, node.at("/data/amount").asDouble(), 0.001);
        assertEquals(EcrEvent.SCHEMA_VERSION, node.get("schemaVersion").asInt());
    }
}

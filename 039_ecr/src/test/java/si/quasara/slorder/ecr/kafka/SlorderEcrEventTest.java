/*
 * Checks that a ProductCreatedEvent holding a CreateProduct named "Burger", written to JSON by a
 * plain Jackson ObjectMapper, reads back through the base SlorderEcrEvent type as a
 * ProductCreatedEvent with the same name.
 */
package si.quasara.slorder.ecr.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import si.quasara.slorder.ecr.v1.CreateProduct;

public class SlorderEcrEventTest {

    @Test
    public void productCreatedEventReadsBackAsItsSubtype() throws Exception {
        CreateProduct product = new CreateProduct();
        product.setName("Burger");
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writeValueAsString(new ProductCreatedEvent(product, "v1"));
        // The target is the base class, so the instanceof assertion below passes only if the JSON
        // written above lets Jackson choose the subtype by itself.
        SlorderEcrEvent<?> event = mapper.readValue(json, SlorderEcrEvent.class);
        assertTrue(event instanceof ProductCreatedEvent);
        assertEquals("Burger", ((ProductCreatedEvent) event).getData().getName());
    }
}

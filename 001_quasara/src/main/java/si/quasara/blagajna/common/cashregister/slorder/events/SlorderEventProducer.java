/*
 * Publishes signed events to a Kafka topic when a sales interval starts or finishes and when
 * products are created or updated. Each method resolves the target venue IDs and builds one event
 * per venue. It then signs the event with that venue's HMAC key, looked up through the caller's
 * session, on the caller's thread. Sending is handed to a background executor. Key or venue lookup
 * failures throw to the caller, while send failures are only logged.
 */
package si.quasara.blagajna.common.cashregister.slorder.events;

import java.nio.charset.StandardCharsets;
import java.security.SignatureException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.ExecutorServiceFactory;
import si.quasara.blagajna.common.cashregister.slorder.CatalogProductConverter;
import si.quasara.blagajna.common.cashregister.slorder.SlorderHmacKeyProvider;
import si.quasara.blagajna.common.cashregister.slorder.SlorderVenueIdProvider;
import si.quasara.blagajna.kafka.KafkaConfiguration;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.slorder.ecr.HmacUtils;
import si.quasara.slorder.ecr.kafka.EcrEventType;
import si.quasara.slorder.ecr.kafka.ProductCreatedEvent;
import si.quasara.slorder.ecr.kafka.ProductUpdatedEvent;
import si.quasara.slorder.ecr.kafka.ProductsUpdatedEvent;
import si.quasara.slorder.ecr.kafka.SalesFinishedEvent;
import si.quasara.slorder.ecr.kafka.SalesIntervalData;
import si.quasara.slorder.ecr.kafka.SalesStartedEvent;
import si.quasara.slorder.ecr.kafka.SlorderEcrEvent;
import si.quasara.slorder.ecr.v1.CreateProduct;
import si.quasara.slorder.ecr.v1.Product;

public class SlorderEventProducer {

    private static final Logger LOG = Logger.getLogger(SlorderEventProducer.class);

    private static SlorderEventProducer instance;
    /**
     * Every event type goes to this one topic; records are keyed by venue, event type and, where
     * present, an entity id.
     */
    public static final String TOPIC = "slorder-ecr";

    /**
     * One HmacUtils instance is shared by all calls on the singleton.
     */
    private HmacUtils hmacUtils = new HmacUtils();

    public static SlorderEventProducer getInstance(){
        if(instance == null){
            instance = new SlorderEventProducer();
        }
        return instance;
    }

    private SlorderEventProducer(){
    }

    /**
     * If the unit has no venue ID, the key lookup matches no settings and throws a
     * RuntimeException before anything is queued.
     */
    public void produceSalesStartedEvent(SalesInterval salesInterval, Session session) {
        Party organizationUnit = salesInterval.getOrganizationUnit();
        String venueId = SlorderVenueIdProvider.getInstance().get(organizationUnit);

        SalesStartedEvent event = new SalesStartedEvent(toSalesIntervalData(salesInterval), venueId);
        try {
            // The HMAC is computed over the event object itself. A SignatureException becomes an
            // unchecked RuntimeException, so callers need not declare it.
            String hmac = hmacUtils.calculate(event, SlorderHmacKeyProvider.getInstance().get(venueId, session));
            // Joins the venue ID, the event type's string form and the interval id with
            // underscores: venue v1 and interval 7 give v1, the type, then 7.
            sendEvent(venueId + "_" + EcrEventType.SALES_STARTED + "_" + salesInterval.getId(), event, hmac);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mirrors the started event, with the same key layout and signing, but uses the finish event
     * type.
     */
    public void produceSalesFinishedEvent(SalesInterval salesInterval, Session session) {
        Party organizationUnit = salesInterval.getOrganizationUnit();
        String venueId = SlorderVenueIdProvider.getInstance().get(organizationUnit);

        SalesFinishedEvent event = new SalesFinishedEvent(toSalesIntervalData(salesInterval), venueId);
        try {
            String hmac = hmacUtils.calculate(event, SlorderHmacKeyProvider.getInstance().get(venueId, session));
            sendEvent(venueId + "_" + EcrEventType.SALES_FINISHED + "_" + salesInterval.getId(), event, hmac);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends one event per paired venue of the product's catalog, and nothing when there is none.
     * If a venue's key lookup throws, later venues are skipped while earlier events are already
     * queued.
     */
    public void produceProductUpdatedEvent(CatalogProduct catalogProduct, Session session){
        for (String venueId : SlorderVenueIdProvider.getInstance().get(catalogProduct)) {
            Product productDto = CatalogProductConverter.getInstance().toProductPatchDto(catalogProduct, catalogProduct.getPriceLists());
            ProductUpdatedEvent event = new ProductUpdatedEvent(productDto, venueId);
            try {
                String hmac = hmacUtils.calculate(event, SlorderHmacKeyProvider.getInstance().get(venueId, session));
                sendEvent(venueId + "_" + EcrEventType.PRODUCT_UPDATED + "_" + catalogProduct.getId(), event, hmac);
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The map gives each target venue its own remote category ID, so one product can be placed in
     * a different category per venue. An empty map sends nothing.
     */
    public void produceProductCreatedEvent(CatalogProduct catalogProduct, Map<String, String> venueIdToSlorderCategoryId, Session session){
        for (Map.Entry<String, String> entry : venueIdToSlorderCategoryId.entrySet()) {
            String venueId = entry.getKey();
            String slorderCategoryId = entry.getValue();
            CreateProduct productCreateDto = CatalogProductConverter.getInstance().toProductCreateDto(catalogProduct, catalogProduct.getPriceLists(), slorderCategoryId);
            ProductCreatedEvent event = new ProductCreatedEvent(productCreateDto, venueId);
            try {
                String hmac = hmacUtils.calculate(event, SlorderHmacKeyProvider.getInstance().get(venueId, session));
                sendEvent(venueId + "_" + EcrEventType.PRODUCT_CREATED + "_" + catalogProduct.getId(), event, hmac);
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Converts every product of the catalog into a patch DTO, once per venue, and sends the whole
     * list as one event.
     */
    public void produceProductsUpdatedEvent(Catalog catalog, Session session){
        for (String venueId : SlorderVenueIdProvider.getInstance().get(catalog)) {
            CatalogProductConverter productConverter = CatalogProductConverter.getInstance();
            List<Product> productDtos = catalog.getProducts().stream()
                    .map(catalogProduct -> productConverter.toProductPatchDto(catalogProduct, catalogProduct.getPriceLists()))
                    .collect(Collectors.toList());
            ProductsUpdatedEvent event = new ProductsUpdatedEvent(productDtos, venueId);
            try {
                String hmac = hmacUtils.calculate(event, SlorderHmacKeyProvider.getInstance().get(venueId, session));
                // This key has no entity id, only the venue ID and the event type joined by an
                // underscore.
                sendEvent(venueId + "_" + EcrEventType.PRODUCTS_UPDATED, event, hmac);
            } catch (SignatureException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Carries the interval id as text along with its begin and finish timestamps.
     */
    @NotNull
    private SalesIntervalData toSalesIntervalData(SalesInterval salesInterval) {
        return new SalesIntervalData(
                String.valueOf(salesInterval.getId()),
                salesInterval.getBeginTimestamp(),
                salesInterval.getFinishTimestamp()
        );
    }

    /**
     * Runs on the named executor, so the caller returns before delivery. A new producer is created
     * for each event and closed in the finally block. Any Throwable is only logged and not
     * rethrown, so the caller never learns that a send failed.
     */
    private <DATA> void sendEvent(String key, SlorderEcrEvent<DATA> event, String calculatedHmac) {
        ExecutorServiceFactory.getExecutorService("SlorderEventsProducer").submit(() -> {
            LOG.info("Publishing Slorder ECR event with key " + key);
            try {
                Producer<String, SlorderEcrEvent<DATA>> producer = new KafkaProducer<>(KafkaConfiguration.getInstance());
                ProducerRecord<String, SlorderEcrEvent<DATA>> record = new ProducerRecord<>(TOPIC, key, event);
                // The HMAC_VALUE header carries the UTF-8 bytes of the signature so the receiving
                // side can check it against the event.
                record.headers().add(new RecordHeader("HMAC_VALUE", calculatedHmac.getBytes(StandardCharsets.UTF_8)));
                try {
                    producer.send(record);
                } finally {
                    producer.close();
                }
            } catch (Throwable throwable) {
                LOG.error("SalesDataProducer producer error", throwable);
            }
        });
    }



}

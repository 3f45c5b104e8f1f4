/*
 * Publishes analytics events to the Kafka topic "ecr-events", keyed by the default party's tax
 * number. sendEvent filters and builds the key on the caller's thread, then send hands the actual
 * publish to the "EcrEventPublisher" executor. A new producer is created and closed for each
 * event.
 */
package si.quasara.analytics;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

import si.quasara.blagajna.common.ExecutorServiceFactory;
import si.quasara.blagajna.kafka.KafkaConfiguration;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.ecr.analytics.events.EcrEvent;

public class EcrEventProducer {

    private static final Logger LOG = Logger.getLogger(EcrEventProducer.class);

    private static final String TOPIC = "ecr-events";

    private static EcrEventProducer instance;

    public static EcrEventProducer getInstance() {
        if (instance == null) {
            instance = new EcrEventProducer();
        }
        return instance;
    }

    private EcrEventProducer() {

    }

    /**
     * Events are dropped when the default party is MNZ or DZ. Any failure up to the hand-off is
     * logged, never thrown back to the caller.
     */
    public <DATA> void sendEvent(EcrEvent<DATA> event) {
        try {
            if (Party.defaultParty().isMNZ()) {
                return;
            }
            if (Party.defaultParty().isDZ()) {
                return;
            }
            String key = getKey();
            send(key, event);
        } catch (Throwable error) {
            LOG.error("AbstractEventProducer error", error);
        }
    }

    /**
     * String.valueOf turns a null tax number into the key "null".
     */
    private String getKey() {
        return String.valueOf(
                Party.defaultParty().getTaxNumber()
        );
    }

    private <DATA> void send(
            String key,
            EcrEvent<DATA> event
    ) {
        // The task runs later on a separate thread, so the caller does not wait for Kafka.
        ExecutorServiceFactory.getExecutorService("EcrEventPublisher")
                .submit(
                () -> {
                    LOG.info(
                            "Publishing ECR event event with key " + key
                    );
                    try {
                        // A fresh producer built from the shared configuration serves this one
                        // record only.
                        Producer<String, EcrEvent<DATA>> producer =
                                new KafkaProducer<>(
                                        KafkaConfiguration.getInstance()
                                );

                        ProducerRecord<String, EcrEvent<DATA>> record =
                                new ProducerRecord<>(
                                        TOPIC,
                                        key,
                                        event
                                );

                        try {
                            producer.send(record);
                        } finally {
                            // close runs even if send throws, and KafkaProducer.close waits for
                            // records already sent to complete.
                            producer.close();
                        }

                    } catch (Throwable error) {
                        LOG.error(
                                "ECR event publisher error",
                                error
                        );
                    }
                }
                );
    }

}

/*
 * Builds the Kafka producer properties once and shares them: the broker list from the
 * configuration, string keys, JSON values and acknowledgement by all in-sync replicas. The nested
 * serializer uses Jackson to write each value, with java.time support and dates as ISO-8601 text.
 */
package si.quasara.blagajna.kafka;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.StringSerializer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import si.quasara.blagajna.common.Configuration;

/**
 * Producer settings for the events the program publishes: keys as text, values as JSON. The
 * brokers are the "Kafka.BootstrapServers" setting of the .conf file.
 */
public class KafkaConfiguration extends Properties {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KafkaConfiguration instance;

    private KafkaConfiguration() {
        // Falls back to a broker on the local machine at port 9092 when the setting is absent.
        put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, Configuration.getProperty("Kafka.BootstrapServers", "127.0.0.1:9092"));
        put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // Given by class name; Kafka creates the serializer by reflection, which needs the public
        // static nested class with its no-argument constructor.
        put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class.getName());
        // "all" makes the leader wait for every in-sync replica before it acknowledges a send.
        put(ProducerConfig.ACKS_CONFIG, "all");
    }

    /**
     * Synchronized so that two threads calling at once cannot each build an instance.
     */
    public static synchronized KafkaConfiguration getInstance() {
        if (instance == null) {
            instance = new KafkaConfiguration();
        }
        return instance;
    }

    /**
     * Writes an event as JSON, dates in ISO-8601.
     */
    public static class JsonSerializer implements Serializer<Object> {

        /**
         * JavaTimeModule lets java.time values be written at all; with timestamps disabled they
         * come out as ISO-8601 text instead of numbers.
         */
        private final ObjectMapper mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        @Override
        public void configure(Map<String, ?> configs, boolean isKey) {
        }

        @Override
        public byte[] serialize(String topic, Object data) {
            try {
                // A null event gives a null payload.
                return data == null ? null : mapper.writeValueAsBytes(data);
            } catch (JsonProcessingException e) {
                // serialize cannot throw a checked exception, so the Jackson error is wrapped with
                // the topic name.
                throw new IllegalArgumentException("Event for " + topic + " cannot be written as JSON", e);
            }
        }

        @Override
        public void close() {
        }
    }
}

/*
 * Shared base for entities that carry a numeric id and creation and modification times. The times
 * travel as epoch seconds through the custom deserializer and serializer. A subclass gets all
 * three fields mapped without declaring them, and an absent id reads as 0.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import si.quasara.rentlio.service.UnixTimeDeserializer;
import si.quasara.rentlio.service.UnixTimeSerializer;

public abstract class AbstractDto {

    @JsonProperty("id")
    private int id;
    @JsonProperty("createdAt")
    @JsonDeserialize(using = UnixTimeDeserializer.class)
    @JsonSerialize(using = UnixTimeSerializer.class)
    private Date createdAt;
    @JsonProperty("modifiedAt")
    @JsonDeserialize(using = UnixTimeDeserializer.class)
    @JsonSerialize(using = UnixTimeSerializer.class)
    private Date modifiedAt;

    public int getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}

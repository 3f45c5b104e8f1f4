/*
 * Request body for a new revision: its ECR-side ids, the inventory name, a description, a time and
 * a list of RevisionEntry items; Revision extends it with the service's id and status. Jackson
 * skips unknown properties, while the validation annotations decide what a validator rejects; the
 * accessors are plain.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * Jackson binds the fields, so JSON property names are the field names.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateRevision {

    /**
     * A validator rejects null, empty and whitespace-only ids; the inventory fields and the
     * description carry no constraint and may be null.
     */
    @Schema(description = "ID of revision in ECR environment.")
    @NotBlank
    private String posId;

    @Schema(description = "ID of inventory in ECR environment.")
    private String inventoryPosId;

    @Schema(description = "Name of inventory in ECR environment.")
    private String inventoryName;

    @Schema(description = "Description of revision.")
    private String description;

    /**
     * Only null is rejected; any date passes.
     */
    @Schema(description = "Time of revision.")
    @NotNull
    private Date timestamp;

    @Valid
    private List<RevisionEntry> entries = new ArrayList<>();

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getInventoryPosId() {
        return inventoryPosId;
    }

    public void setInventoryPosId(String inventoryPosId) {
        this.inventoryPosId = inventoryPosId;
    }

    public String getInventoryName() {
        return inventoryName;
    }

    public void setInventoryName(String inventoryName) {
        this.inventoryName = inventoryName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public List<RevisionEntry> getEntries() {
        return entries;
    }

    /**
     * Replaces the list itself, so passing null drops the empty default.
     */
    public void setEntries(List<RevisionEntry> entries) {
        this.entries = entries;
    }
}

package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable snapshot of one message from the infra cloud, shown to the user at start.
 */
public class MessageData implements Serializable {

    private final String name;
    private final String description;
    private final Date createdAt;

    public MessageData(String name, String description, Date createdAt) {
        this.name = name;
        this.description = description;
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}

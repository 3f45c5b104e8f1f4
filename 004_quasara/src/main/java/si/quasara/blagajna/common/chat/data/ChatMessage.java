/*
 * Carries one chat message: the sender's username, the text and an urgency flag. All three are
 * fixed at construction and exposed through getters only, and the class is Serializable so
 * instances can go through Java serialization.
 */
package si.quasara.blagajna.common.chat.data;

import java.io.Serializable;

public class ChatMessage implements Serializable {

    private String username, message;
    private boolean urgent;

    public ChatMessage(String username, String message, boolean urgent) {
        this.username = username;
        this.message = message;
        this.urgent = urgent;
    }

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public boolean isUrgent() {
        return urgent;
    }

}

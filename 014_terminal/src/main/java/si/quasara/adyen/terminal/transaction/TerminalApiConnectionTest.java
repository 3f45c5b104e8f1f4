/*
 * Holds the three flags of the terminal's connection self-test, which Jackson reads from the
 * Base64-decoded JSON found in a diagnosis response's additional data.
 */
package si.quasara.adyen.terminal.transaction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson binds the fields directly by their JSON names and ignores getters and setters, so
 * renaming an accessor leaves the mapping unchanged; unknown JSON keys are skipped instead of
 * failing the parse.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TerminalApiConnectionTest {

    @JsonProperty("TerminalApiEnabled")
    private boolean terminalApiEnabled;

    @JsonProperty("WebsocketConnected")
    private boolean websocketConnected;

    @JsonProperty("WebsocketEnabled")
    private boolean websocketEnabled;

    public boolean isTerminalApiEnabled() {
        return terminalApiEnabled;
    }

    public void setTerminalApiEnabled(boolean terminalApiEnabled) {
        this.terminalApiEnabled = terminalApiEnabled;
    }

    public boolean isWebsocketConnected() {
        return websocketConnected;
    }

    public void setWebsocketConnected(boolean websocketConnected) {
        this.websocketConnected = websocketConnected;
    }

    public boolean isWebsocketEnabled() {
        return websocketEnabled;
    }

    public void setWebsocketEnabled(boolean websocketEnabled) {
        this.websocketEnabled = websocketEnabled;
    }
}

/*
 * Holds one connection flag, read from JSON straight into the field.
 */
package si.quasara.payment.platform.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketStatus
{
    /**
     * Defaults to false when connected is absent, so a partial response reports not connected.
     */
    private boolean connected;


    public boolean isConnected()
    {
        return connected;
    }
}

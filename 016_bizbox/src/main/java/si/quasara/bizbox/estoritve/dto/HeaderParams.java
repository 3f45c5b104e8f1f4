/*
 * Container that Jackson writes as an array under the key "param". Entries come only from
 * addParam.
 */
package si.quasara.bizbox.estoritve.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Named values of an envelope header, posted in the order they were added.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderParams {
    @JsonProperty("param")
    private List<HeaderParam> params = new ArrayList<>();

    /**
     * There is no null or duplicate check. A null param becomes a JSON null element, and adding
     * the same instance twice posts it twice.
     */
    public void addParam(HeaderParam param) {
        params.add(param);
    }
}

/*
 * Generic wrapper for list responses: the data field holds items of type DATA, alongside the
 * perPage and total counts reported by the service.
 */
package si.quasara.rentlio.service.v1.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public abstract class AbstractResponseWithListData<DATA> {

    @JsonProperty("data")
    private List<DATA> data;

    @JsonProperty("perPage")
    private int perPage;

    @JsonProperty("total")
    private int total;


    public List<DATA> getData() {
        return data;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotal() {
        return total;
    }
}

package si.quasara.opal.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions that all hold for an entry of a catalog query.
 */
public class CatalogFilter {

    private List<CatalogFilterCondition> conditions = new ArrayList<>();

    public CatalogFilter() {
    }

    public CatalogFilter(List<CatalogFilterCondition> conditions) {
        this.conditions = conditions;
    }

    public List<CatalogFilterCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<CatalogFilterCondition> conditions) {
        this.conditions = conditions;
    }
}

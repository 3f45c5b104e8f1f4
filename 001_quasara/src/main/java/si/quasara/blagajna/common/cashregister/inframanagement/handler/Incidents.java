/*
 * Serializable list of incident records in insertion order, with a summary of how severe the set
 * is.
 */
package si.quasara.blagajna.common.cashregister.inframanagement.handler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Incidents implements Serializable {

    private List<IncidentData> dataList = new ArrayList<>();

    public List<IncidentData> getDataList() {
        return dataList;
    }

    public void addIncident(IncidentData incidentData) {
        dataList.add(incidentData);
    }

    public boolean isEmpty() {
        return dataList.isEmpty();
    }

    /**
     * Starts at WARNING and becomes ERROR once any record has CRITICAL or MAJOR severity. An empty
     * list, or one with only lower severities, yields WARNING.
     */
    public IncidentSeverity getHighestSeverity() {
        IncidentSeverity highestSeverity = IncidentSeverity.WARNING;

        for (IncidentData dataItem : dataList) {
            if(dataItem.getSeverity() == si.quasara.cloud.service.infra.ecr.v1.IncidentSeverity.CRITICAL || dataItem.getSeverity() == si.quasara.cloud.service.infra.ecr.v1.IncidentSeverity.MAJOR){
                highestSeverity = IncidentSeverity.ERROR;
            }
        }

        return highestSeverity;
    }
}

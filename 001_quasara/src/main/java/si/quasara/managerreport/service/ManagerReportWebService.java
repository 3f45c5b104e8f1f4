package si.quasara.managerreport.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;

import si.quasara.managerreport.data.ReportRecord;
import si.quasara.managerreport.data.StockRecord;

/**
 * The manager report web service. Each record replaces the one the service holds for the same
 * organization unit.
 */
@Path("/managerreport")
@Consumes("application/json")
public interface ManagerReportWebService {

    @PUT
    @Path("/reportrecord")
    void updateReportRecord(ReportRecord reportRecord);

    @PUT
    @Path("/stockrecord")
    void updateStockRecord(StockRecord stockRecord);
}

/*
 * Writes the service points of every non-deleted service area in the current organization unit,
 * one CSV record per point, skipping reservation units. Each record repeats its area's sort order,
 * name and id, so the client can group points by area. It also carries the point's position in the
 * area list.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteServicePointsAction extends WriteAction {

    public WriteServicePointsAction(CsvWriter csv) {
        super(csv);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            ServiceAreaDAO serviceAreaDAO = ServiceAreaDAO.getInstance(session);

            for (ServiceArea area : serviceAreaDAO.findNotDeleted(Party.currentOrganizationUnit())) {
                List<ServicePoint> areaServicePoints = area.getServicePoints();
                // The position comes from the index in the area's full list, including skipped
                // reservation units, so gaps can appear. For points A, R (a reservation unit) and
                // B, A is written with 0 and B with 2.
                for (int order = 0; order < areaServicePoints.size(); order++) {
                    ServicePoint servicePoint = areaServicePoints.get(order);
                    if (servicePoint.isReservationUnit()) continue;
                    csv.write(String.valueOf(servicePoint.getId()));
                    csv.write(servicePoint.getNameForButton());
                    csv.write(String.valueOf(order));

                    Color displayColor = servicePoint.getDisplayColor();
                    // Color.getRGB gives a signed ARGB int; without a color the column is empty.
                    String colorValue = (displayColor == null) ? "" : String.valueOf(displayColor.getRGB());
                    csv.write(colorValue);
                    csv.write(String.valueOf(area.getSortOrder()));

                    csv.write(area.getName());
                    csv.write(String.valueOf(area.getId()));
                    csv.write(String.valueOf(servicePoint.isVip()));

                    csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }
    
}

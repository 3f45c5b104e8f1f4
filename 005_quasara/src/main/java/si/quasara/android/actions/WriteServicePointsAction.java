/*
 * Exports, as CSV records, the service points of every service area that findNotDeleted returns
 * for the current organization unit. It writes one record per point through the writer inherited
 * from WriteAction. execute opens its own Hibernate session for the DAO query and closes it in
 * finally, so the session is released even when a write throws IOException.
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
            List<ServiceArea> serviceAreas = serviceAreaDAO.findNotDeleted(Party.currentOrganizationUnit());

            for (ServiceArea serviceArea : serviceAreas) {
                List<ServicePoint> servicePoints = serviceArea.getServicePoints();
                // An index loop is used because each point's position in its area's list is
                // written as the third column. The position restarts at 0 for every area, so the
                // second point of any area gets "1".
                for (int index = 0; index < servicePoints.size(); index++) {
                    ServicePoint servicePoint = servicePoints.get(index);

                    csv.write(String.valueOf(servicePoint.getId()));
                    csv.write(servicePoint.getNameForButton());
                    csv.write(String.valueOf(index));

                    Color color = servicePoint.getDisplayColor();
                    // A missing colour becomes an empty field. Otherwise the field holds the
                    // packed ARGB int from Color.getRGB, which is negative for opaque colours
                    // because alpha 255 fills the top byte; opaque red is written as -65536.
                    csv.write(color == null ? "" : String.valueOf(color.getRGB()));

                    csv.write(String.valueOf(serviceArea.getSortOrder()));
                    csv.write(serviceArea.getName());
                    csv.write(String.valueOf(serviceArea.getId()));
                    csv.write(String.valueOf(servicePoint.isVip()));

                    // Each record has eight fields in fixed order: point id, button name,
                    // position, colour, area sort order, area name, area id and the VIP flag. A
                    // reader parses them by position, so adding or reordering columns changes the
                    // format.
                    csv.endRecord();
                }
            }
        } finally {
            session.close();
        }
    }

}

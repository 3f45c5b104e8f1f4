/*
 * Provides a multi-select combo box that lists every service point of every service area of the
 * current organization unit, each shown by its name. The constructor loads the list once from the
 * database through a short-lived Hibernate session. The typed getter and setter only pass the base
 * class's selection through as service points.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class ServicePointMultiComboBox extends MultiComboBox {

    public ServicePointMultiComboBox() {
        setTextRenderer(new DefaultTextRenderer() {
            protected String getText(Object item) {
                if (item instanceof ServicePoint) {
                    ServicePoint servicePoint = (ServicePoint) item;
                    return servicePoint.getName();
                }
                return super.getText(item);
            }
        });

        // When the application is not running, no session is opened and the base class's model
        // stays in place.
        if (Application.isRunning()) {
            Session session = HibernateUtils.createSession();
            try {
                List<ServicePoint> servicePoints = new ArrayList<ServicePoint>();
                List<ServiceArea> serviceAreas = ServiceAreaDAO.getInstance(session).findAll(Party.currentOrganizationUnit());
                // Points are appended area by area, in the order findAll returns them. A point
                // listed under two areas would appear twice.
                for (ServiceArea serviceArea : serviceAreas) {
                    servicePoints.addAll(serviceArea.getServicePoints());
                }
                setModel(new DefaultComboBoxModel(servicePoints.toArray()));
            } finally {
                session.close();
            }
        }
    }

    public List<ServicePoint> getSelectedServicePoints() {
        return getSelectedObjectsAsList();
    }

    public void setSelectedServicePoints(Collection<ServicePoint> servicePoints) {
        setSelectedObjects(servicePoints);
    }

}

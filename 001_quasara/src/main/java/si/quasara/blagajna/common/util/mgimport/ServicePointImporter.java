/*
 * Imports service points from a spreadsheet stream: each parsed row becomes a saved service point,
 * all in one transaction committed after the last row. Service areas are matched by name without
 * regard to case, in a map loaded on first use with the current organization unit's areas and
 * extended as new ones are created, so each area name is created once.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.awt.Color;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.common.UserException;
import si.quasara.common.util.CaseInsensitiveStringMap;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractServicePointImporter;
import si.quasara.importexport.excel.data.ServicePoint;

public class ServicePointImporter extends AbstractServicePointImporter {

  private final Session session;

  /**
   * Area name used when a row names none.
   */
  private static final String DEFAULT_SERVICE_AREA_NAME = "Lokal";

  private CaseInsensitiveStringMap<ServiceArea> serviceAreasByName;


  public ServicePointImporter(Session session) {
    this.session = session;
  }

  @Override
  protected Locale getLocale() {
    return MyMediator.getInstance().getDefaultLocale();
  }

  public void doImport(InputStream inputStream) {
    try {
      final List<ServicePoint> servicePoints = convertRows(inputStream);
      Transaction tx = session.beginTransaction();
      for (ServicePoint servicePoint : servicePoints) {
        si.quasara.blagajna.sale.data.ServicePoint newServicePoint = new si.quasara.blagajna.sale.data.ServicePoint();

        // ime; serivce area; color; RECENTATION_UNIT

        newServicePoint.setName(servicePoint.getName());
        // The button shows the same text as the name.
        newServicePoint.setNameForButton(servicePoint.getName());
        newServicePoint.setServiceArea(getOrCreateServiceArea(servicePoint.getServiceArea()));
        newServicePoint.setDisplayColor(convert(servicePoint.getColor()));
        // The row's room flag decides whether the point is a reservation unit.
        newServicePoint.setReservationUnit(servicePoint.isRoom());

        newServicePoint.save(session);
      }
      tx.commit();

    } catch (ImportValidationException e) {
      // Row validation failures reach the caller as a UserException with the same message.
      throw new UserException(e.getMessage());
    }
  }

  /**
   * A blank name falls back to the default area, which is created like any other on first need;
   * the recursion ends because the default name is not blank.
   */
  private ServiceArea getOrCreateServiceArea(String serviceAreaName) {
    if (StringUtils.isEmptyOrNull(serviceAreaName)) {
      return getOrCreateServiceArea(DEFAULT_SERVICE_AREA_NAME);
    }

    if (serviceAreasByName == null) {
      serviceAreasByName = new CaseInsensitiveStringMap<>();
      for (ServiceArea serviceArea : ServiceAreaDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
        serviceAreasByName.put(serviceArea.getName(), serviceArea);
      }
    }
    if (!serviceAreasByName.containsKey(serviceAreaName)) {
      ServiceArea serviceArea = new ServiceArea(serviceAreaName, serviceAreaName, Party.currentOrganizationUnit());
      serviceArea.save(session);
      // Stored under the area's own name so later rows naming it reuse the same object.
      serviceAreasByName.put(serviceArea.getName(), serviceArea);
    }

    return serviceAreasByName.get(serviceAreaName);
  }


  /**
   * Same color handling as in product import: blank or unparsable values give null, and a
   * nine-character value keeps its last six characters behind '#'.
   */
  private Color convert(si.quasara.importexport.excel.data.Color color) {
    try {
      return color==null || StringUtils.isEmptyOrNull(color.getHtmlColor())? null:
          Color.decode(getRGB(color.getHtmlColor()));
    } catch(NumberFormatException e) {
      return null;
    }
  }

  private String getRGB(String htmlColor) {
    if(htmlColor.length()==9) {
      return "#" + htmlColor.substring(htmlColor.length()-6);
    }
    return htmlColor;
  }

}

package si.quasara.importexport.excel;

import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.data.Color;
import si.quasara.importexport.excel.data.ServicePoint;

/**
 * Reads service points from a sheet with the columns: name, service area, color ("#RRGGBB") and
 * whether it is a room. A row needs a name.
 */
public abstract class AbstractServicePointImporter extends AbstractImporter<ServicePoint> {

    @Override
    protected ServicePoint convertRow(Row row) throws ImportValidationException {
        ServicePoint servicePoint = new ServicePoint();
        servicePoint.setName(getString(row, 0));
        if (servicePoint.getName() == null) {
            throw new ImportValidationException("manjka naziv prodajnega mesta");
        }
        servicePoint.setServiceArea(getString(row, 1));
        String color = getString(row, 2);
        servicePoint.setColor(color == null ? null : new Color(color));
        servicePoint.setRoom(getBoolean(row, 3));
        return servicePoint;
    }
}

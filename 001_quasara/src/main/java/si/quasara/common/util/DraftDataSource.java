package si.quasara.common.util;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.design.JRDesignField;

/**
 * Reads a report's data source field by field name, for printing a report as plain text on a
 * receipt printer instead of through a report template.
 */
public class DraftDataSource implements JRDataSource {

    private final JRDataSource dataSource;

    public DraftDataSource(JRDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean next() throws JRException {
        return dataSource.next();
    }

    public Object getFieldValue(JRField field) throws JRException {
        return dataSource.getFieldValue(field);
    }

    public Object getFieldValue(String name) throws JRException {
        JRDesignField field = new JRDesignField();
        field.setName(name);
        field.setValueClass(Object.class);
        return dataSource.getFieldValue(field);
    }
}

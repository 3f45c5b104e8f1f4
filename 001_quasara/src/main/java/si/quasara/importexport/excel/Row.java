package si.quasara.importexport.excel;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of one row of a sheet, in column order. A null cell stays empty.
 */
public class Row {

    private final List<Object> cells = new ArrayList<>();

    public void addCell(Object value) {
        cells.add(value);
    }

    public List<Object> getCells() {
        return cells;
    }

    /**
     * Null for a cell beyond the end of the row.
     */
    public Object getCell(int index) {
        return index < cells.size() ? cells.get(index) : null;
    }
}

/*
 * Writes label-printing lines to a file, as an Excel sheet when the name ends in ".xls" (any case)
 * and as semicolon-separated CSV otherwise. A data provider built from the first line's entity
 * supplies the list of column parameters. It is then pointed at each line's entity in turn to
 * supply that row's values. Both formats share one header and one row layout: either a leading
 * quantity column with one row per line, or, when quantities go to rows, each line repeated
 * quantity times with no quantity column.
 */
package si.quasara.blagajna.common.util.labels;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.LabelTemplateDataProvider;
import si.quasara.blagajna.common.util.export.ExcelExporter;
import si.quasara.blagajna.common.util.labels.gui.LabelPrintingForm;

public class LabelExporter {
    private final File file;
    private final Session session;
    /**
     * When true, a line with quantity 3 becomes three identical rows and the header has no
     * quantity column. When false it becomes one row whose first cell is 3.
     */
    private final boolean quantitiesToRows;
    private final Charset charset;

    public LabelExporter(File file, Session session, boolean quantitiesToRows, Charset charset) {
        this.file = file;
        this.session = session;
        this.quantitiesToRows = quantitiesToRows;
        this.charset = charset;
    }

    public void export(List<LabelPrintingForm.Wrapper> lines) {
        // The list must hold at least one line, because the provider and its parameter list come
        // from the first entity. Every later line is read through this same provider, so all
        // entities should suit its parameters.
        LabelTemplateDataProvider dataProvider = LabelTemplateDataProvider.newDataProviderForEntity(lines.get(0).getEntity(), session, true);
        List<String> parameters = dataProvider.getAvailableParameters();

        try {
            if (file.getName().toLowerCase().endsWith(".xls")) {
                exportToExcel(lines, dataProvider, parameters);
            } else {
                exportToCsv(lines, dataProvider, parameters);
            }
        } catch (IOException e) {
            // I/O failures from either writer reach the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    private void exportToCsv(List<LabelPrintingForm.Wrapper> lines, LabelTemplateDataProvider dataProvider, List<String> parameters) throws IOException {
        // The given charset decides how non-ASCII values, such as the quantity header, are encoded
        // in the CSV.
        CsvWriter writer = new CsvWriter(new FileOutputStream(file), ';', charset);
        try {
            for (String column : getHeaders(parameters)) {
                writer.write(column);
            }
            writer.endRecord();

            for (LabelPrintingForm.Wrapper line : lines) {
                if (! quantitiesToRows) {
                    writer.write(String.valueOf(line.getQuantity()));
                    entityToCsvColumns(dataProvider, parameters, writer, line);
                    writer.endRecord();
                } else {
                    // A quantity of zero or less writes no rows for that line.
                    for (int i = 0; i < line.getQuantity(); i++) {
                        entityToCsvColumns(dataProvider, parameters, writer, line);
                        writer.endRecord();
                    }
                }
            }

            writer.flush();
        } finally {
            // Closing in finally releases the file stream even when a write throws.
            writer.close();
        }
    }

    private List<String> getHeaders(List<String> parameters) throws IOException {
        List<String> headers = new ArrayList<>();
        // The header mirrors the row layout, so the quantity column appears only when each line is
        // a single row.
        if (! quantitiesToRows) headers.add("količina");
        for (String parameter : parameters) {
            headers.add(parameter);
        }
        return headers;
    }

    private void exportToExcel(List<LabelPrintingForm.Wrapper> lines, LabelTemplateDataProvider dataProvider, List<String> parameters) throws IOException {
        ExcelExporter exporter = new ExcelExporter();
        exporter.addSheet("Labels export from Advantik");
        exporter.addRow();
        for (String column : getHeaders(parameters)) {
            exporter.addColumn(column);
        }

        for (LabelPrintingForm.Wrapper line : lines) {
            if (! quantitiesToRows) {
                exporter.addRow();
                exporter.addColumn(line.getQuantity());
                entityToExcelColumns(dataProvider, parameters, exporter, line);
            } else {
                for (int i = 0; i < line.getQuantity(); i++) {
                    exporter.addRow();
                    entityToExcelColumns(dataProvider, parameters, exporter, line);
                }
            }
        }

        exporter.write(file);
    }

    private void entityToExcelColumns(LabelTemplateDataProvider dataProvider, List<String> parameters, ExcelExporter exporter, LabelPrintingForm.Wrapper line) {
        dataProvider.setData(line.getEntity());
        for (String parameter : parameters) {
            exporter.addColumn(dataProvider.get(parameter));
        }
    }

    private void entityToCsvColumns(LabelTemplateDataProvider dataProvider, List<String> parameters, CsvWriter writer, LabelPrintingForm.Wrapper line) throws IOException {
        dataProvider.setData(line.getEntity());
        for (String parameter : parameters) {
            // String.valueOf writes a null provider value as the text "null".
            writer.write(String.valueOf(dataProvider.get(parameter)));
        }
    }
}

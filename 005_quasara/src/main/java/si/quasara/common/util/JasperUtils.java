/*
 * Fills JasperReports reports from ReportData and sends the result to one of several outputs: a
 * viewer window, a printer, a PDF, HTML or XLS file, or a mail draft with a PDF attachment. Every
 * report path first calls fillReport, which passes the compiled report to I18n and fills it with
 * the data's parameters and data source. The filled JasperPrint then goes to an exporter, to
 * PrintUtils or to showReport. The interactive export asks for a file and format through a file
 * chooser and remembers the last directory in the current user's internal properties.
 * adjustHeights separately rewrites a report band's layout in place.
 */
package si.quasara.common.util;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.view.JRSaveContributor;
import net.sf.jasperreports.view.JRViewer;
import net.sf.jasperreports.view.save.JRHtmlSaveContributor;
import net.sf.jasperreports.view.save.JRPdfSaveContributor;
import net.sf.jasperreports.view.save.JRRtfSaveContributor;
import net.sf.jasperreports.view.save.JRSingleSheetXlsSaveContributor;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.ExcelExportMethod;
import si.quasara.blagajna.common.gui.ExportMethod;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgTable;

@SuppressWarnings("deprecation")
public class JasperUtils {

    public static final Logger LOG = Logger.getLogger(JasperUtils.class);
    /**
     * Key under which the current user's internal properties hold the directory last used for an
     * interactive export; it is read before the chooser opens and written after the user approves.
     */
    public static final String JASPER_UTILS_EXPORT_REPORT_DIR = "JasperUtils.ExportReport.Dir";

    /**
     * Shared filters offered by the chooser and matched later by description. Both XLS filters
     * accept the same xls extension, so only their descriptions tell them apart.
     */
    private static FileNameExtensionFilter pdfFileFilter = new FileNameExtensionFilter("PDF File", "pdf");
	private static FileNameExtensionFilter htmlExtensionFilter = new FileNameExtensionFilter("HTML File", "htm", "html");
	private static FileNameExtensionFilter xlsExtensionFilter = new FileNameExtensionFilter("EXCEL File", "xls");
	private static FileNameExtensionFilter xlsLinesExtensionFilter = new FileNameExtensionFilter("EXCEL File (Lines only)", "xls");



    /**
     * Lets the user pick a target file and format, exports the report there, and returns the
     * chosen filter and file, or null when the dialog is not approved. filename is both the
     * proposed name and the name used when a directory is chosen.
     */
    public static Pair<FileNameExtensionFilter, File> exportReport( Component parent, ReportData reportData, String filename, boolean openReportAfterExport) throws PrintingException {
        File dir = User.currentUser().getInternalProperties().getFileProperty(JASPER_UTILS_EXPORT_REPORT_DIR);
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(dir);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fileChooser.addChoosableFileFilter(pdfFileFilter);
        fileChooser.addChoosableFileFilter(htmlExtensionFilter);
        fileChooser.addChoosableFileFilter(xlsExtensionFilter);
        fileChooser.addChoosableFileFilter(xlsLinesExtensionFilter);
        fileChooser.setFileFilter(pdfFileFilter);
        fileChooser.setSelectedFile(new File(filename));
        int retValue = fileChooser.showSaveDialog(parent);
        if (retValue == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            // When the active filter is not a FileNameExtensionFilter (for instance the chooser's
            // all-files filter), the format is inferred from the file name; a name that matches no
            // filter falls back to PDF.
            FileFilter fileFilter = fileChooser.getFileFilter();
            FileNameExtensionFilter fileNameExtensionFilter = null;
            if(fileFilter instanceof FileNameExtensionFilter) {
                fileNameExtensionFilter = (FileNameExtensionFilter)fileFilter;
            } else {
                fileNameExtensionFilter = getMatchingFilter(file);
                if(fileNameExtensionFilter == null) {
                    fileNameExtensionFilter = pdfFileFilter;
                }
            }
            // FILES_AND_DIRECTORIES lets the user approve a directory; the report is then written
            // into it under the proposed filename.
            if (file.isDirectory()) {
                file = new File(file, filename);
            }
            // Remembers a directory for the next export: normally the parent of the chosen file,
            // unless that path is itself an existing directory.
            User.currentUser().getInternalProperties().setProperty(JASPER_UTILS_EXPORT_REPORT_DIR,
                    file.isDirectory() ? file : file.getParentFile());

            // The returned file is the one selected here; any extension the File overload adds is
            // applied only to that method's local variable.
            exportReport(parent, reportData, file, fileNameExtensionFilter,openReportAfterExport);
            return new Pair<FileNameExtensionFilter, File>(fileNameExtensionFilter, file);
        }
        return null;
    }

    /**
     * Returns the first filter, in PDF, HTML, XLS, XLS-lines order, that accepts the file, or
     * null. A name like report.xls therefore maps to the full XLS export and never to the
     * lines-only one.
     */
    private static FileNameExtensionFilter getMatchingFilter(File file) {
        for (FileNameExtensionFilter fileNameExtensionFilter : Arrays.asList(pdfFileFilter, htmlExtensionFilter, xlsExtensionFilter, xlsLinesExtensionFilter)) {
            if(fileNameExtensionFilter.accept(file)) {
                return fileNameExtensionFilter;
            }
        }
        return null;
    }

	/**
	 * Exports to a known file and format. The filter is compared by description with the four
	 * shared filters, so a filter with any other description exports nothing, although the open
	 * step still runs. PDF, HTML and XLS fill the report first; the lines-only variant skips
	 * filling and exports the component passed as parent.
	 */
	public static void exportReport( Component parent, ReportData reportData, File file, FileNameExtensionFilter filter, boolean openReportAfterExport) {
        String extension = getExtension(filter);
        // The reassigned file is used both for writing and for opening afterwards.
        file = FileUtils.ensureExtensionIsSet(file, extension);
		if (filter.getDescription().equals(pdfFileFilter.getDescription())) {
			exportToPDF(fillReport(reportData),file);
		} else if (filter.getDescription().equals(htmlExtensionFilter.getDescription())) {
			exportToHTML(fillReport(reportData),file);
		} else if (filter.getDescription().equals(xlsExtensionFilter.getDescription())) {
			exportToXLS(fillReport(reportData),file);
		} else if (filter.getDescription().equals(xlsLinesExtensionFilter.getDescription())) {
			exportLinesToXLS(parent,file);
		}
        // Opening needs desktop support; without it the file is only written.
        if(openReportAfterExport && Desktop.isDesktopSupported()) {
            DesktopUtils.openFile(file);
        }
	}

    /**
     * Takes the first extension the filter lists: pdf, htm for HTML, and xls for both XLS filters.
     */
    private static String getExtension(FileNameExtensionFilter filter) {
        return filter.getExtensions()[0];
    }

	/**
	 * Writes the rows of a table rather than the filled report. The component must be an MgTable,
	 * or the cast fails with ClassCastException. An IOException becomes a UserException after
	 * logging.
	 */
	private static void exportLinesToXLS(final Component tableOfReportParent, File file) {
        ExportMethod exportMethod = new ExcelExportMethod();
        try {
			exportMethod.export((MgTable)tableOfReportParent, file);
        } catch (IOException e) {
            logErrorAndThrowUserException(file, e);
        }
    }

    /**
     * Logs the full cause together with the absolute path, then throws a UserException that
     * carries only a generic localized message pointing the user to the log.
     */
    private static void logErrorAndThrowUserException(File file, Exception e) {
        LOG.error("Could not export to " + file.getAbsolutePath(), e);
        throw new UserException(I18n.i18n("JasperUtils.ErrorInExport", "Could not export! Check log for details"));
    }

    /**
     * Always previews: it passes true for the progress panel and null print options, and
     * printOrShowReport treats null options as preview.
     */
    public static void showReport(JComponent form, ReportData report) {
        printOrShowReport(form,report,true, null);
    }

    /**
     * Prints when printOptions is non-null and not set to preview; otherwise it shows the viewer,
     * just as showReport does.
     */
    public static void printReport(JComponent form, final ReportData report, boolean showProgressPanel, PrintOptions printOptions) {
            printOrShowReport(form, report, showProgressPanel, printOptions);
    }


    /**
     * Fills the report and then either shows or prints it. With the progress panel, filling runs
     * in a task handed to LongRunningTaskUtils and the result is used from performAfterCompletion.
     * Without it, every step runs on the calling thread. In both paths
     * report.performBeforeReportShown(form) runs after filling and before the report is displayed
     * or printed.
     */
    private static void printOrShowReport(final JComponent form, final ReportData report, boolean showProgressPanel, final PrintOptions printOptions) {
        if (showProgressPanel) {
            LongRunningTaskUtils.runTask(form, new InterruptibleLongRunningTask() {

                // Set by run and read by performAfterCompletion, so the filled report passes
                // between the task's phases through this field.
                private JasperPrint jasperPrint;
                private boolean interrupted;

                // The flag, not the cancel call, decides whether anything is displayed:
                // performAfterCompletion checks it and skips showing or printing once it is set.
                public void interrupt(SwingWorker worker) {
                    interrupted = true;
                    worker.cancel(true);
                }

                public void run(ProgressCallBack progressCallBack) {
                    // Passes null because filling reports no intermediate progress.
                    progressCallBack.updateProgress(null);
                    jasperPrint = fillReport(report);
                }

                public String getTitle() {
                    return I18n.i18n("Common.GeneratingReportTitle","Generating report {0}", report.getTitle());
                }

                public String getMajorText() {
                    return I18n.i18n("Common.GeneratingReportMessage","The report is being generated. This may take a while...");
                }

                public String getMinorText() {
                    return null;
                }

                public boolean isMinorTextVisible() {
                    return false;
                }

                // Left empty; the report's own performBeforeReportShown is called from
                // performAfterCompletion instead.
                public void performBeforeReportShown(JComponent parentComponent) {
                }

                public void performAfterCompletion() {
                    if (!interrupted) {
                        report.performBeforeReportShown(form);
                        printOrShowReport(form, report, jasperPrint, printOptions);
                    }
                }
            });

        } else {
            JasperPrint print = fillReport(report);
            report.performBeforeReportShown(form);
            printOrShowReport(form, report, print, printOptions);
        }
    }

    /**
     * Shows a filled report with no owner and no title; the String overload decides between a
     * standalone frame and the manager desktop pane.
     */
    public static void showReport(JasperPrint jasperPrint) {
        showReport(null, (String) null, jasperPrint);
    }

    /**
     * Uses the report's title, or null when the report itself is null.
     */
    private static void showReport(JComponent owner, ReportData report, JasperPrint jasperPrint) {
        showReport(owner,report == null ? null : report.getTitle(),jasperPrint);
    }

    /**
     * Throws a UserException for a print with no pages before building any window. With no owner,
     * the viewer opens in a standalone JFrame that is centred on the screen and disposed on close.
     * The exception is manager menu mode, where the main window's desktop pane becomes the owner
     * and the viewer opens in an MgDialog.
     */
    public static void showReport(JComponent owner, String title, JasperPrint jasperPrint) {
        if (jasperPrint.getPages().isEmpty()) {
            throw new UserException(I18n.i18n("JasperUtils.ReportHasNoPages","The generated report is empty."));
        }
        JRViewer viewer = getViewer(jasperPrint);

        if (owner == null && Application.getMainWindow().isManagerMenuMode()) {
            owner = Application.getMainWindow().getDesktopPane();
        }

        String windowTitle = I18n.i18n("Common.ReportWindowTitle", "Report: {0}", title);
        if (owner == null) {
            JFrame frame = new JFrame(windowTitle);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setContentPane(viewer);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        } else {
            MgDialog frame = new MgDialog(owner, windowTitle, false, viewer);
            frame.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        }
    }

    public static JasperReportViewer getViewer(JasperPrint jasperPrint) {
        return new JasperReportViewer(jasperPrint);
    }

    /**
     * JRViewer whose save menu offers only four formats and whose preferred size is reset on each
     * report load.
     */
    public static class JasperReportViewer extends JRViewer {

        public JasperReportViewer(JasperPrint jasperPrint) {
            super(jasperPrint);
            //Remove all save contributors but PDF, RTF, single sheet XLS and HTML
            for (JRSaveContributor saveContributor : getSaveContributors()) {
                boolean accept = saveContributor instanceof JRPdfSaveContributor
                        || saveContributor instanceof JRRtfSaveContributor
                        || saveContributor instanceof JRSingleSheetXlsSaveContributor
                        || saveContributor instanceof JRHtmlSaveContributor;
                if (!accept) {
                    removeSaveContributor(saveContributor);
                }
            }
        }

        /**
         * Exposes the inherited tlbToolBar field, which JRViewer keeps protected.
         */
        public JPanel getToolbar() {
            return tlbToolBar;
        }

        /**
         * After the superclass loads the print, sets the preferred size to 900 by 500 pixels and
         * then refreshes, revalidates and repaints, so a window packed around the viewer opens at
         * that size.
         */
        @Override
        public void loadReport(JasperPrint jasperPrint) {
            super.loadReport(jasperPrint);
            setPreferredSize(new Dimension(900, 500));
            refreshPage();
            revalidate();
            repaint();
        }
    }

    /**
     * Non-interactive PDF export: forces the pdf extension and fills the report. Failures surface
     * as a UserException from exportToPDF or a RuntimeException from fillReport.
     */
    public static void exportToPdf(ReportData reportData, File file) {
        file = FileUtils.ensureExtensionIsSet(file, "pdf");
        exportToPDF(fillReport(reportData),file);
    }

	/**
	 * A JRException becomes a UserException that holds the cause and a localized message with the
	 * absolute path; exportToHTML handles errors the same way with an HTML message.
	 */
	private static void exportToPDF(final JasperPrint jasperPrint, File file) {
		try {
            JasperExportManager.exportReportToPdfFile(jasperPrint, file.getAbsolutePath());
		} catch (JRException e) {
			throw new UserException("Can't export!",e,I18n.i18n("JasperUtils.ErrorInExportToPdf","Error in export to pdf file {0}!",file.getAbsolutePath()));
		}
	}

    private static void exportToHTML(final JasperPrint jasperPrint, File file) {
        try {
            JasperExportManager.exportReportToHtmlFile(jasperPrint, file.getAbsolutePath());
        } catch (JRException e) {
            throw new UserException("Can't export!", e, I18n.i18n("JasperUtils.ErrorInExportTohtml", "Error in export to html file {0}!", file.getAbsolutePath()));
        }
    }

    /**
     * Exports with a JRXlsExporter configured through exporter parameters for the print and the
     * output path. Unlike PDF and HTML, a failure is logged and reported with the generic export
     * message.
     */
    private static void exportToXLS(final JasperPrint jasperPrint, File file) {

		try {
		    JRXlsExporter exporter = new JRXlsExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, file.getAbsolutePath());
            exporter.exportReport();
		} catch (JRException e) {
            logErrorAndThrowUserException(file, e);
		}
	}

	private static void printReport(JasperPrint jasperPrint, PrintOptions printOptions) {
        PrintUtils.print(jasperPrint,printOptions);
    }

    /**
     * This overload takes recipient before fileName, while the JasperPrint overload takes fileName
     * first; the call swaps them to match.
     */
    public static void sendReport(ReportData reportData, String recipient, String fileName, String cc, String bcc, String subject, String body) {
        sendReport(fillReport(reportData),fileName,recipient,cc,bcc,subject,body);
    }

    /**
     * Writes the print as a PDF named fileName in the application's temp directory, then opens a
     * mail draft with that file attached through MailUtils. Unlike exportToPdf, this path adds no
     * extension.
     */
    public static void sendReport(JasperPrint jasperPrint, String fileName, String recipient, String cc, String bcc, String subject, String body) {
        File reportFile = new File(Application.getTmpDir(),fileName);
		exportToPDF(jasperPrint,reportFile);
		MailUtils.composeMail(recipient,cc,bcc,subject,body,reportFile);
	}

    /**
     * Every export, print and view path goes through here. The compiled report is passed to I18n
     * before filling, and a JRException is wrapped in an unchecked RuntimeException rather than a
     * UserException.
     */
    private static JasperPrint fillReport(ReportData reportData)  {
        try {
			JasperReport jasperReport = reportData.getReport();
            I18n.i18n(jasperReport);
			return JasperFillManager.fillReport(jasperReport, reportData.getParameters(),
					reportData.getDataSource());
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
    }

    /**
     * Null options count as preview, which is why showReport(JComponent, ReportData) always ends
     * in the viewer.
     */
    private static void printOrShowReport(JComponent form, ReportData report, JasperPrint jasperPrint, PrintOptions printOptions) {
        if (printOptions == null || printOptions.isPreview()) {
            showReport(form, report, jasperPrint);
        } else {
            printReport(jasperPrint, printOptions);
        }
    }

    /**
     * Collapses the rows of a band in place. Elements are grouped by y in ascending order. In each
     * group, every floating element shrinks to height 1 and moves up by the height already removed
     * above it. The group then adds its tallest element's height minus 1 to that total, whatever
     * the elements' position types. The band shrinks by the final total. Example: floating rows at
     * y 0 (heights 20 and 15) and at y 20 (height 10) in a band 50 high end with every height at
     * 1, the second row at y 1, a removed total of 28 and a band height of 22.
     */
    public static void adjustHeights(JRBand band) {
        SortedMap<Integer, List<JRElement>> elementMap = new TreeMap<Integer, List<JRElement>>();
        for (JRElement element : band.getElements()) {
            int yPosition = element.getY();
            // Rows are keyed by exact y, so elements one pixel apart form separate rows.
            if (elementMap.get(yPosition) == null) {
                List<JRElement> elements = new ArrayList<JRElement>();
                elements.add(element);
                elementMap.put(yPosition, elements);
            } else {
                elementMap.get(yPosition).add(element);
            }
        }
        int sumOfRemovedHeights = 0;
        for (List<JRElement> elements : elementMap.values()) {
            int lastFloatingElementHeight = getMaxElementHeight(elements);
            for (JRElement element : elements) {
                if (element.getPositionType() == JRElement.POSITION_TYPE_FLOAT) {
                    ReflectionUtils.setFieldValue(element, "height", 1);
                    // Shifts by the total removed in rows above only, because this row's own
                    // height is added after the loop.
                    ReflectionUtils.setFieldValue(element, "y", element.getY() - sumOfRemovedHeights);
                }
            }
            sumOfRemovedHeights += lastFloatingElementHeight - 1;
        }
        ReflectionUtils.setFieldValue(band, "height", band.getHeight() - sumOfRemovedHeights);
    }

    /**
     * Returns 0 for an empty list; otherwise it returns the largest element height.
     */
    public static int getMaxElementHeight(List<JRElement> elements) {
        int maxHeigth = 0;
        for (JRElement element : elements) {
            if (element.getHeight() > maxHeigth) {
                maxHeigth = element.getHeight();
            }
        }
        return maxHeigth;
    }
}

package printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * Stand-in for the printers of the operating system (a CUPS queue), which a machine without one
 * does not list: a single print service, "Postscript output", which writes each job as a PostScript
 * file into the folder named by the system property printer.file.dir (the temporary folder when
 * unset). A workstation whose POS or A4 printer is set to that name prints its Jasper reports
 * there. Registered through META-INF/services/javax.print.PrintServiceLookup.
 */
public class FilePrintServiceLookup extends PrintServiceLookup {

    @Override
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        PrintService[] services = getPrintServices();
        if (services.length == 0 || (flavor != null && !services[0].isDocFlavorSupported(flavor))) {
            return new PrintService[0];
        }
        return services;
    }

    /**
     * A new service on each lookup, so that each print goes to a file of its own.
     */
    @Override
    public PrintService[] getPrintServices() {
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript");
        if (factories.length == 0) {
            return new PrintService[0];
        }
        return new PrintService[] {factories[0].getPrintService(new JobFile())};
    }

    @Override
    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    @Override
    public PrintService getDefaultPrintService() {
        return null;
    }

    /**
     * The job's file, created when the job writes its first byte.
     */
    private static class JobFile extends OutputStream {

        private OutputStream out;

        @Override
        public void write(int b) throws IOException {
            open().write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            open().write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            if (out != null) {
                out.close();
            }
        }

        private OutputStream open() throws IOException {
            if (out == null) {
                File folder = new File(System.getProperty("printer.file.dir", System.getProperty("java.io.tmpdir")));
                out = new FileOutputStream(File.createTempFile("print-", ".ps", folder));
            }
            return out;
        }
    }
}

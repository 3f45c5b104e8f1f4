package si.quasara.blagajna.common.util;

import java.io.File;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Run by the build: compiles every *.jrxml under the source folder (first argument) into a .jasper
 * at the same path under the output folder (second argument).
 */
public class ReportCompiler {

    public static void main(String[] args) throws JRException {
        compile(new File(args[0]), new File(args[1]));
    }

    private static void compile(File source, File output) throws JRException {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                compile(file, new File(output, name));
            } else if (name.endsWith(".jrxml")) {
                output.mkdirs();
                JasperCompileManager.compileReportToFile(file.getPath(),
                        new File(output, name.substring(0, name.length() - ".jrxml".length()) + ".jasper").getPath());
            }
        }
    }
}

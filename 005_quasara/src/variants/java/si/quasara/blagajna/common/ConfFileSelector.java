/*
 * Asks the user to pick one conf file in a modal option dialog and returns the chosen file's name,
 * or null when the dialog is cancelled. Each file becomes an option labelled from its name, the
 * options are sorted by that label, and advantik.conf is preselected when present.
 */
package si.quasara.blagajna.common;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import si.quasara.common.util.StringUtils;

public class ConfFileSelector {


    public static String showConfFileSelector(File[] confFiles) {
        ConfFileOption[] options = new ConfFileOption[confFiles.length];
        int i = 0;
        for(File confFile : confFiles) {
            options[i++] = new ConfFileOption(confFile.getName());
        }
        // Sorting compares the display labels, not the file names.
        Arrays.sort(options);
        ConfFileOption initial = null;
        for(ConfFileOption o : options) {
            if("advantik.conf".equals(o.getFileName())) {
                initial = o;
            }
        }
        ConfFileOption option = (ConfFileOption) JOptionPane.showInputDialog(null, "Izberite datoteko conf:",
                "Izbira nastavitvenih datotek (conf)",JOptionPane.QUESTION_MESSAGE, null,
                options, initial);
        return option == null ? null : option.getFileName();
    }



    private static class ConfFileOption implements Comparable<ConfFileOption> {
        private String fileName;
        private String option;
        private static Pattern p = Pattern.compile("advantik_(.*)\\.conf");

        private ConfFileOption(String fileName) {
            this.fileName = fileName;
            Matcher m = p.matcher(fileName);
            if(m.matches()) {
                String name = m.group(1);
                // advantik_shop.conf is shown as "Shop"; advantik_.conf matches with an empty
                // group, so substring(0, 1) throws StringIndexOutOfBoundsException, and names of
                // any other form are shown unchanged.
                option = name.substring(0, 1).toUpperCase() + name.substring(1);
            } else {
                option = fileName;
            }

        }

        /**
         * The dialog displays each option through toString, so this label is what the user sees.
         */
        public String toString() {
            return option;
        }

        public String getFileName() {
            return fileName;
        }

        public int compareTo(ConfFileOption o) {
            return StringUtils.compare(option, o.option);
        }

    }
}

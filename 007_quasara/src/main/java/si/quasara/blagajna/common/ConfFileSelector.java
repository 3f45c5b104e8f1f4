/*
 * Shows a dialog for picking one of the given conf files and returns the chosen file's name, or
 * null when the dialog returns no option. Each file becomes an option labelled from its file name,
 * and the options are sorted by label before display. The default option is the first file in
 * input order unless a file name equals the startup properties' default name. When startup
 * properties are active, the dialog preselects that default and auto-clicks OK after the
 * configured timeout; otherwise it shows a plain list with no preselection.
 */
package si.quasara.blagajna.common;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.quasara.common.data.HasName;
import si.quasara.common.gui.mgwidget.MgAutoClickedButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.StringUtils;

public class ConfFileSelector {

   public static String showConfFileSelector(File[] confFiles) {

      // Options are filled in input order; with an empty array the default stays null.
      ConfFileOption[] options = new ConfFileOption[confFiles.length];

      ConfFileOption defaultConfFileOption = null;
      StartupProperties startupProperties = Configuration.getStartupProperties();

      int i = 0;
      for (File confFile : confFiles) {
         options[i] = new ConfFileOption(confFile.getName());

         // declare first option as the default, and possibly override
         // it with the value of the "DefaultConfFile" parameter.
         if (defaultConfFileOption == null || startupProperties.getDefaultConfFilename().equals(confFile.getName())) {
            defaultConfFileOption = options[i];
         }

         i++;
      }

      // Sorting happens after the default is chosen, and the default is held by reference, so
      // reordering does not change which option is preselected.
      Arrays.sort(options);

      // The dialog receives the sorted options, so it lists them alphabetically by label rather
      // than in input order.
      ConfFileOption option = getSelectedConfFileOption(options, defaultConfFileOption, startupProperties);

      return option == null ? null : option.getFileName();
   }

   private static ConfFileOption getSelectedConfFileOption(ConfFileOption[] options,
      ConfFileOption defaultConfFileOption, StartupProperties startupProperties) {

      String dialogMessage = "Izberite datoteko conf:";
      String dialogTitle = "Izbira nastavitvenih datotek (conf)";

      if (startupProperties.isActive()) {

         // startup properties were loaded: preselect the default option and
         // auto-click "ok" after the configured timeout.
         MgAutoClickedButton okAutoButton = MgOptionPane.createOkAutoClickedButton(startupProperties.getConfigTimeout());

         return MgOptionPane.showComboBoxDialog(null, dialogMessage, dialogTitle,
            Arrays.asList(options), defaultConfFileOption,
            okAutoButton,
            MgOptionPane.createCancelButton());

      } else {

         // no startup properties: plain selection dialog without a default item.
         return MgOptionPane.showComboBoxDialog(null, dialogMessage, dialogTitle,
            Arrays.asList(options), null);
      }
   }

   private static class ConfFileOption implements Comparable<ConfFileOption>, HasName {

      private String fileName;
      private String option;

      /**
       * matches() must cover the whole name. For example "advantik_maribor.conf" gives the label
       * "Maribor", while a name like "other.conf" is shown unchanged.
       */
      private static Pattern p = Pattern.compile("advantik_(.*)\\.conf");

      private ConfFileOption(String fileName) {
         this.fileName = fileName;

         Matcher m = p.matcher(fileName);
         if (m.matches()) {
            String name = m.group(1);
            // Only the first character of the captured part is upper-cased; the rest keeps its
            // original case.
            option = name.substring(0, 1).toUpperCase() +
               name.substring(1);
         } else {
            option = fileName;
         }
      }

      public String toString() {
         return option;
      }

      public String getFileName() {
         return fileName;
      }

      public int compareTo(ConfFileOption o) {
         // Ordering uses the display label, not the file name.
         return StringUtils.compare(option, o.option);
      }

      @Override
      public String getName() {
         return option;
      }
   }

}

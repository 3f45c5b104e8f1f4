/*
 * Command-line entry point that sets up error handling and the Slovenian locale, then opens the
 * standalone export form.
 */
package si.quasara.blagajna.egost;

import javax.swing.JFrame;

import si.quasara.blagajna.common.exception.DefaultExceptionHandler;
import si.quasara.blagajna.egost.gui.EGostStandaloneForm;
import si.quasara.common.i18n.LocaleManager;

/**
 * Standalone ne-Advantik izvoznik v e-gost bazo
 */
public class EGostStandaloneExporter extends JFrame {

   public static void main(String[] args) {
      Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
      LocaleManager.setLocale(LocaleManager.getLocale("sl_SI"));
      // Only an exact first argument of "initdb" turns on init-only mode; any further arguments
      // are ignored.
      boolean onlyInitDatabase = args.length > 0 && "initdb".equals(args[0]);
      new EGostStandaloneForm(onlyInitDatabase);
   }
}

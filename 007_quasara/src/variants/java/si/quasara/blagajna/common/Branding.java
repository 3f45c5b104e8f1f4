/*
 * Derives branding from the "Branding.resourceSuffix" config property. A non-empty suffix is
 * inserted before the extension of resource file names, and the suffix "_micropos" switches the
 * main window title to a fixed one. Each call rereads the property through Configuration rather
 * than caching it. main is a standalone smart-card test: it connects to the first card terminal,
 * sends a fixed series of command APDUs on one channel, prints each raw response, then
 * disconnects.
 */
package si.quasara.blagajna.common;

import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.xml.bind.DatatypeConverter;

/**
 * Special branding support.
 */
public class Branding {

   /**
    * Returns a suffix for resource files.
    * This property is configured in the config file.
    * @return a string of length at least 0 (=no branding)
    */
   private static String getBrandingSuffix() {
      // When the property is absent, this default makes isSpecialBrandingConfigured return false.
      return Configuration.getProperty("Branding.resourceSuffix", "");
   }

   /**
    * Adds suffix to a resource file (between name and extension). If no branding is configured
    * the original file is returned.
    */
   public static String decorateResourceFileName(String filename) {
      if (!isSpecialBrandingConfigured()) {
         return filename;
      }

      // The last dot is used, so with suffix "_micropos", "logo.png" becomes "logo_micropos.png"
      // and "a.b.png" becomes "a.b_micropos.png".
      int idx = filename.lastIndexOf('.');
      return filename.substring(0, idx) + getBrandingSuffix() + filename.substring(idx);
   }


   /**
    * Returns a title for the main window.
    */
   public static String getMainWindowTitle() {
      if (isMicroPos()) {
         // This title is a fixed string and is not passed through I18n, unlike the other title.
         return "ExamplePOS ADVANTIK";
      }

      return I18n.i18n("MainWindow.Title", "Example ADVANTIK");
   }

   public static boolean isSpecialBrandingConfigured() {
      return !getBrandingSuffix().isEmpty();
   }

   public static boolean isMicroPos() {
      return "_micropos".equals(getBrandingSuffix());
   }

   public static void main(String[] args) {
      try
      {
         TerminalFactory factory = TerminalFactory.getDefault();

         List<CardTerminal> terminals = factory.terminals().list();
         System.out.println("Terminals: " + terminals);

         // Only the first listed terminal is used, and it is connected with protocol T=1.
         CardTerminal terminal = terminals.get(0);

         Card card = terminal.connect("T=1");

         System.out.println("card: " + card);
         CardChannel channel = card.getBasicChannel();

         byte[] apdu = DatatypeConverter.parseHexBinary("00A40800063F001100110200");

         // The commands are sent in sequence on the same basic channel; each response is printed
         // right after it is received.
         ResponseAPDU r = channel.transmit(new CommandAPDU(apdu));

         // getBytes includes the trailing status bytes, and the bytes are turned into text with
         // the platform default charset.
         System.out.println("response: " + new String(r.getBytes()));

         apdu = DatatypeConverter.parseHexBinary("00B0000080");
         r = channel.transmit(new CommandAPDU(apdu));

         System.out.println("response: " + new String(r.getBytes()));

         apdu = DatatypeConverter.parseHexBinary("00B0008080");
         r = channel.transmit(new CommandAPDU(apdu));

         System.out.println("response: " + new String(r.getBytes()));

         apdu = DatatypeConverter.parseHexBinary("00B0010080");
         r = channel.transmit(new CommandAPDU(apdu));

         System.out.println("response: " + new String(r.getBytes()));

         apdu = DatatypeConverter.parseHexBinary("00B0018010");
         r = channel.transmit(new CommandAPDU(apdu));

         System.out.println("response: " + new String(r.getBytes()));

         // false disconnects without resetting the card.
         card.disconnect(false);
      }
      catch (Exception e) {
         // Any smart-card or parsing failure is rethrown unchecked with its cause.
         throw new RuntimeException(e);
      }
   }


}

/*
 * Resolves the product branding from the optional Branding.resourceSuffix setting and derives the
 * window title and resource file names from it. Every check rereads the setting through
 * Configuration, so results follow whatever properties are loaded at call time, and an unset or
 * empty suffix means default branding. The main method separately opens the first smart card
 * terminal, sends a fixed series of command APDUs and prints each raw response.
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

public class Branding {

    public static boolean isSpecialBrandingConfigured() {
        // Only a non-empty suffix counts; while no properties are loaded Configuration yields an
        // empty set, so this returns false.
        return !getBrandingSuffix().isEmpty();
    }

    private static String getBrandingSuffix() {
        return Configuration.getProperty("Branding.resourceSuffix", "");
    }

    /**
     * Decorates the file name with the branding suffix, inserted before the extension.
     *
     * @param filename The original filename.
     * @return The decorated filename.
     */
    public static String decorateResourceFileName(String filename) {
        if (!isSpecialBrandingConfigured()) {
            return filename;
        }
        // The last dot is used, so with suffix "_micropos" the name "logo.min.png" becomes
        // "logo.min_micropos.png"; a name without any dot gives -1 here, and substring(0, -1)
        // throws StringIndexOutOfBoundsException.
        int idx = filename.lastIndexOf('.');
        return filename.substring(0, idx) + getBrandingSuffix() + filename.substring(idx);
    }

    public static String getMainWindowTitle() {
        // The two known suffixes are tested before the localized default title, which serves any
        // other suffix as well as no branding.
        if(isMicroPos()) {
            return "MicroPOS ADVANTIK";
        } else if (isEscGastroMaster()) {
            return "Esc Gastro Master";
        } else {
            return I18n.i18n("MainWindow.Title", "Quasara ADVANTIK");
        }
    }

    public static boolean isMicroPos() {
        return "_micropos".equals(getBrandingSuffix());
    }

    public static boolean isEscGastroMaster() {
        return "_escGastroMaster".equals(getBrandingSuffix());
    }

    public static void main(String[] args) {

        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            System.out.println("Terminals: " + terminals);

            // get the first terminal
            CardTerminal terminal = terminals.get(0);

            // establish a connection with the card
            Card card = terminal.connect( "T=1" );
            System.out.println( "card: " + card );

            CardChannel channel = card.getBasicChannel();


            byte[] apdu = DatatypeConverter.parseHexBinary("00A40800063F001100110200");
            ResponseAPDU r = channel.transmit( new CommandAPDU( apdu ) );
            // getBytes includes the two trailing status bytes, and new String decodes everything
            // with the platform default charset.
            System.out.println( "response: " + new String(r.getBytes())  );

            apdu = DatatypeConverter.parseHexBinary("00B0000080"); // 00 B0 00 00 80
            r = channel.transmit( new CommandAPDU( apdu ) );
            System.out.println( "response: " + new String(r.getBytes())  );

            apdu = DatatypeConverter.parseHexBinary("00B0008080");
            r = channel.transmit( new CommandAPDU( apdu ) );
            System.out.println( "response: " + new String(r.getBytes())  );

            apdu = DatatypeConverter.parseHexBinary("00B0010080");
            r = channel.transmit( new CommandAPDU( apdu ) );
            System.out.println("response: " + new String(r.getBytes())  );

            apdu = DatatypeConverter.parseHexBinary("00B0018010");
            r = channel.transmit( new CommandAPDU( apdu ) );
            System.out.println("response: " + new String(r.getBytes())  );

            // disconnect
            card.disconnect( false );

        } catch(Exception ex) {
            // Every failure, including get(0) on an empty terminal list, is rethrown wrapped in a
            // RuntimeException.
            throw new RuntimeException(ex);
        }
    }
}

/*
 * Panel that shows a fixed HTML support and contact text in a single label. The constructor builds
 * the layout first, then styles the label and fills it from getContent. The text depends on the
 * branding and, for hardcoded users, adds character-set diagnostics.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Color;
import java.awt.Insets;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgLabel;

public class HelpForm extends JPanel {
    private JPanel mainPanel;
    private MgLabel contenLabel;

    public HelpForm() {
        // Must run first because it creates mainPanel and contenLabel, which the following lines
        // use.
        $$$setupUI$$$();
        contenLabel.setBackground(Color.WHITE);
        contenLabel.setForeground(Color.DARK_GRAY);

        String content = getContent();

        contenLabel.setText(content);

        add(mainPanel);
    }

    private String getContent() {
        // When special branding is configured, only a placeholder message is shown.
        if (Branding.isSpecialBrandingConfigured()) {
            return "Not implemented yet.";
        } else {
            System.out.println();
            System.out.println();
            System.out.println();
            System.out.println();
            // The label text is HTML so that Swing renders the bold parts, line breaks and list.
            // The three diagnostic lines are appended only when the current user is hardcoded.
            return "<html>"
                    + "Navodila za program Advantik v PDF obliki lahko najdete na na naši spletni strani <br />"
                    + "<b>http://www.pos-podpora.example/advantik_navodila</b>. <br />"
                    + "<br />"
                    + "" +
                    "Stranke s sklenjeno vzdrževalno pogodbo, se lahko za pomoč obrnete na: <br />"
                    + "<br />"
                    + "<ul>"
                    + "<li>med rednim delovnim časom od ponedeljka do petka, med 8:00 in 16:00 uro <br /><b>klicni " +
                    "center 01 555 01 00</b> ali na <b>elektronski naslov servis@pos-podpora.example</b></li>"
                    + "<li>od ponedeljka do petka, med 16:00 in 23:00 uro <b>dežurni serviser 040000000</b></li>"
                    + "<li>sobota, med 8:00 in 23:00 uro <b>dežurni serviser 040 000 000</b></li>"
                    + "<li>nedelja in prazniki, med 8:00 in 20:00 uro <b>dežurni serviser 040000000</b></li>"
                    + "</ul>"
                    + "<br />"
                    + "Stranke brez sklenjenega vzdrževanja lahko pokličete <b>vsak torek med 9:00 in 15:00</b> naš " +
                    "klicni center <b>01 555 01 00</b>.<br />"
                    + "<br />"
                    + "Servis Podpora<br />"
                    + (!User.currentUser().isHardcoded() ? "" :
                    "Default Charset=" + Charset.defaultCharset() + "<br />"
                            + "file.encoding=" + System.getProperty("file.encoding") + "<br />"
                            + "Default Charset in Use=" + getDefaultCharSet() + "<br />")
                    + "<html/>";
        }
    }

    /**
     * An OutputStreamWriter built without a charset uses the platform default, so getEncoding
     * reports the encoding that writers actually use, in the writer's historical naming.
     */
    private String getDefaultCharSet() {
        OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
        return writer.getEncoding();
    }

    /**
     * Builds a one-cell grid with no insets holding the label, which fills the cell and keeps its
     * text at the top (1 is SwingConstants.TOP).
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        contenLabel = new MgLabel();
        contenLabel.setText("");
        contenLabel.setVerticalAlignment(1);
        contenLabel.setVerticalTextPosition(1);
        mainPanel.add(contenLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the inner panel, not this HelpForm itself.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}

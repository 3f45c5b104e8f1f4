/*
 * Keeps a newest-first log of import messages and shows it as HTML in a label, updating the label
 * on the Swing event thread.
 */
package si.quasara.blagajna.common.util.dbfimport;

import java.awt.EventQueue;

import si.quasara.common.gui.mgwidget.MgLabel;

public class DBFImportStatus {
  private MgLabel textComponent;
  private StringBuffer contentBuffer = new StringBuffer();

  public DBFImportStatus(MgLabel statusTextPane) {
    this.textComponent = statusTextPane;
  }

  public void appendString(final String string) {
    // The earlier text is captured before the insert, so the newest message is shown on grey above
    // a rule. For example, after appending "A" and then "B", B appears highlighted with A below
    // it.
    final String oldText = contentBuffer.toString();
    contentBuffer.insert(0, string + "<br>");
    // The label update is queued with invokeLater, so callers off the event thread never touch
    // Swing directly.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        textComponent.setText(wrapWithHTML("<div bgcolor=\"#CCCCCC\">" + string + "</div><hr><font size=\"3\">" + oldText + "</font>"));
      }
    });
  }

  private String wrapWithHTML(String string) {
    return "<html><body>" + string + "</body></html>";
  }
}

/*
 * Extends the key panel with a debug dialog that logs each key event reaching the focus manager's
 * post-processing stage. createDebugTextArea puts a small non-focusable text area in a dialog
 * owned by a visible frame that MgWidgetUtils finds. It then registers a global post-processor
 * that appends one line per event, and clicking the text area clears the log.
 */
package si.quasara.common.gui.keyboard;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/**
 * Key panel with an optional debug window which lists the dispatched key events.
 */
public class Keyboard extends KeyPanel
{

  private JTextArea debugTextArea;

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public static final boolean DEBUG_MODE = false;

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public Keyboard(double[][] layout, Key[][] keys)
  {
    // With no target component, the key panel sends keys only to the current focus owner or
    // focused window.
    this(layout, keys, null);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  public Keyboard(double[][] layout, Key[][] keys, JComponent targetComponent)
  {
    super(layout, keys, targetComponent);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  protected void createDebugTextArea()
  {
    JDialog dialog = new JDialog(MgWidgetUtils.findVisibleFrame(), "Keyboard debug");
    debugTextArea = new JTextArea();
    // Kept non-focusable so that opening or clicking the log never takes focus from the component
    // receiving the keys.
    debugTextArea.setFocusable(false);
    debugTextArea.setEditable(false);
    debugTextArea.setFont(new Font(debugTextArea.getFont().getName(), Font.PLAIN, 12));
    JScrollPane scrollPane = new JScrollPane(debugTextArea);
    scrollPane.setPreferredSize(new Dimension(200, 150));
    dialog.setContentPane(scrollPane);
    dialog.setSize(300, 200);
    dialog.setVisible(true);
    debugTextArea.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        debugTextArea.setText("");
      }
    });
    // The post-processor goes on the current focus manager for the whole application. Each call
    // adds another one, and every one writes into whatever debugTextArea holds at that moment.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor()
    {
      public boolean postProcessKeyEvent(KeyEvent e)
      {
        try
        {
          // Each line holds the key stroke text, the event id, the key code, the key char and that
          // char's numeric value. Inserting at the document length appends the line at the end.
          debugTextArea.getDocument().insertString(debugTextArea.getDocument().getLength(),
                  KeyStroke.getKeyStrokeForEvent(e).toString() + "  " + e.getID() + " " + e.getKeyCode() + " " + e.getKeyChar() + "(" + (int) e.getKeyChar() + ")\n", null);
          // Returning false leaves the event unconsumed, so logging does not change what later
          // post-processors see.
          return false;
        }
        catch (BadLocationException e1)
        {
          // The exception is wrapped unchecked because postProcessKeyEvent cannot declare a
          // checked exception.
          throw new RuntimeException(e1);
        }
      }
    });
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

}

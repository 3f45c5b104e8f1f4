/*
 * Turns an MgComboBox into a dropdown whose popup is a subclass-supplied JPopupMenu, shown under
 * the box at its width, or whose content is moved into an alternative panel when one is set. The
 * constructor records when the popup hides and routes Escape, focus loss of the inner popup
 * component and arrow-button presses to setPopupVisible, while presses on the box itself toggle
 * the popup. createPopup and getInnerPopupComponent are called from this constructor, so subclass
 * versions run before the subclass's own field initializers.
 */
package si.quasara.common.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import si.quasara.common.gui.mgwidget.MgComboBox;

public abstract class MgCustomComboBox extends MgComboBox {

    private JPopupMenu popup;
    /**
     * Time in milliseconds when the popup last became hidden, read by wasPopupVisibleAMomentAgo.
     */
    private long lastHiddenTimestamp;
    private JComponent innerPopupComponent;
    private JPanel alternativePopupContentTarget;
    private JComponent alternativeTargetContent;

    protected MgCustomComboBox() {

        popup = createPopup();

        // Records every hide, including one Swing makes itself when a press outside closes the
        // menu, so the arrow handler can tell that the same press just hid it.
        popup.addPropertyChangeListener("visible", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (Boolean.FALSE.equals(evt.getNewValue())) {
                    lastHiddenTimestamp = System.currentTimeMillis();
                }
            }

        });

        configureEscapeKey();
        configureFocusTraversalInPopupComponent();
        configureArrowButtonClickHandler();
    }

    public JPanel getAlternativePopupContentTarget() {
        return alternativePopupContentTarget;
    }

    /**
     * With a non-null target, this call moves the content into the new panel at once, because
     * setPopupVisible takes the target path whatever its argument.
     */
    public void setAlternativePopupContentTarget(JPanel alternativePopupContentTarget) {
        this.alternativePopupContentTarget = alternativePopupContentTarget;
        setPopupVisible(false);
    }

    public JComponent getAlternativeTargetContent() {
        return alternativeTargetContent;
    }

    public void setAlternativeTargetContent(JComponent alternativeTargetContent) {
        this.alternativeTargetContent = alternativeTargetContent;
    }

    private void configureFocusTraversalInPopupComponent() {
        innerPopupComponent = getInnerPopupComponent();
        innerPopupComponent.addFocusListener(new FocusAdapter() {

            @Override
            public void focusLost(FocusEvent e) {
                // Losing focus from the inner component hides the popup, or refills the
                // alternative target when one is set.
                setPopupVisible(false);
            }

        });
    }

    private void configureEscapeKey() {
        popup.getActionMap().put("HidePopup", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setPopupVisible(false);
            }
        });
        // Escape pressed in any component inside the popup runs the HidePopup action.
        popup.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("pressed ESCAPE"), "HidePopup");
    }

    private void configureArrowButtonClickHandler() {
        // Without an arrow button, no click handler is added.
        if (getArrowButton() != null) {
            getArrowButton().addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // A press that closed the popup within the last 40 ms leaves it closed instead
                    // of reopening it.
                    if (wasPopupVisibleAMomentAgo()) {
                        // Show once more before hiding, so the popup ends up fully hidden.
                        setPopupVisible(true);
                        setPopupVisible(false);
                    } else {
                        setPopupVisible(!popup.isVisible());
                    }
                    // Consumed so the combo box's own press handling does not toggle the popup a
                    // second time.
                    e.consume();
                }
            });
        }
    }

    protected abstract JPopupMenu createPopup();

    public JPopupMenu getPopup() {
        return popup;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Presses take focus if needed and toggle the custom popup; other mouse events go to the
        // superclass.
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (isEnabled() && !hasFocus()) {
                requestFocus();
            }
            setPopupVisible(!popup.isVisible());
        } else {
            super.processMouseEvent(e);
        }
    }

    // With an alternative target set, the popup content is placed there instead of in the popup.
    @Override
    public void setPopupVisible(boolean b) {
        // Disabled boxes and those where isEditable2 is false ignore every show or hide request.
        if (!isEnabled() || !isEditable2()) {
            return;
        }
        if (alternativePopupContentTarget == null) {
            if (b) {
                // Shown once first so pack can size it, then made at least the box's width and
                // shown again at its final size directly under the box.
                popup.show(this, 0, getHeight());
                popup.setMinimumSize(new Dimension(getWidth(), 10));
                popup.pack();
                popup.setPopupSize(getWidth(), popup.getPreferredSize().height);
                popup.show(this, 0, getHeight());
            } else {
                popup.setVisible(false);
            }
        } else {
            // The content replaces whatever the target held, the UI's own popup is closed, and b
            // has no effect on this path.
            alternativePopupContentTarget.removeAll();
            alternativePopupContentTarget.add(getPopupContent());
            getUI().setPopupVisible(this, false);
            alternativePopupContentTarget.revalidate();
            alternativePopupContentTarget.repaint();
        }
    }

    @Override
    public boolean isPopupVisible() {
        // popup stays null until the constructor has called createPopup, and until then this
        // reports false.
        return popup != null && popup.isVisible();
    }

    public boolean wasPopupVisibleAMomentAgo() {
        // Hidden at t=1000, this returns true up to t=1039 and false from t=1040.
        return lastHiddenTimestamp + 40 > System.currentTimeMillis();
    }

    protected abstract JComponent getInnerPopupComponent();

    protected abstract JComponent getPopupContent();

}

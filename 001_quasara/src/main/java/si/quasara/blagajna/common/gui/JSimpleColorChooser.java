/*
 * Shows a modal palette of colour buttons plus a "no colour" button and reports the clicked
 * colour, with null standing for no colour. Each button click stores its colour in selectedColor
 * and then fires an action with command "Ok" to every registered listener. showDialog wraps a
 * chooser in an MgDialog, disposes the dialog on any action from the chooser, and returns
 * getSelectedColor once setVisible returns. Only the colour buttons write selectedColor, so any
 * other way of closing leaves the colour passed in as the result.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;

public class JSimpleColorChooser extends JPanel {  

    /**
     * The grid has three rows, so GridLayout ignores the nine columns and uses ceil(24 / 3) = 8
     * columns for the 24 buttons (one no-colour button plus the 23 palette colours).
     */
    private JPanel colorsPanel = new JPanel(new GridLayout(3,9,3,3));
    private JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    private JCancel cancel = new JCancel(true);
    private Color selectedColor;

    /**
     * The palette order here is the order of the buttons in the grid, filled row by row after the
     * no-colour button.
     */
    public static final Color [] colors = new Color[] {Color.WHITE, Color.LIGHT_GRAY, new Color(0xFF,0xFF,0xCC), Color.YELLOW,
        Color.ORANGE, new Color(0xFF,0x66,0x0), Color.PINK,new Color(0xFF,0x99,0xCC),Color.MAGENTA,new Color(0xCC,0x33,0x0),
        new Color(0xF5,0xDE,0xB3),new Color(0xCC,0x99,0x33),new Color(0xCC,0xCC,0x0),new Color(0xCC,0xFF,0x33),new Color(0x99,0xFF,0x33),
        Color.GREEN,new Color(0x33,0xCC,0x0),new Color(0x8F,0xBC,0x8F),Color.CYAN,new Color(0x0,0xCE,0xD1),new Color(0x66,0xCC,0xFF),
        new Color(0x66,0x99,0xFF),new Color(0x33,0x99,0xFF)};

    public JSimpleColorChooser() {
        this(true);
    }

    public JSimpleColorChooser(boolean showCancelButton) {
        super();

        this.setLayout(new BorderLayout());
        
        // The no-colour button is added first, so it is always the top-left cell, and it stands
        // for a null selection.
        final NoColorButton transparentButton = new NoColorButton();
        addButton(transparentButton, null);
        for (final Color buttonColor : colors) {
            addButton(new MgButton(), buttonColor);
        }
        // The cancel button's events go through a ForwardingActionListener given this chooser.
        // Cancel never writes selectedColor.
        cancel.addActionListener(new ForwardingActionListener(JSimpleColorChooser.this));

        add(colorsPanel, BorderLayout.CENTER);
        // The cancel button is always created and wired, but it is shown only when requested.
        if (showCancelButton) {
            buttonsPanel.add(cancel);
        }
        add(buttonsPanel, BorderLayout.SOUTH);
    }

    private void addButton(MgButton button, final Color buttonColor) {
        button.setFocusPainted(false);
        // A null colour cannot be shown as a background, so the no-colour button is painted with
        // AdvantikConstants.NULL_COLOR, while a click still stores null.
        button.setBackground(buttonColor == null ? AdvantikConstants.NULL_COLOR : buttonColor);
        Dimension size = new Dimension(20, 20);
        button.setMinimumSize(size);
        button.setPreferredSize(size);
        button.setFocusable(false);
        // The listener captures buttonColor, so each button reports the exact colour it was
        // created with, or null for the no-colour button.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectedColor = buttonColor;
                fireActionPerformed("Ok");
            }
        });
        colorsPanel.add(button);
    }
    
    public void addActionListener(ActionListener actionListener) {
        // Uses the EventListenerList inherited from JComponent, so no separate listener field is
        // needed.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        // getListeners returns the listeners in the order they were added, and each one gets the
        // same event object.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color selectedColor) {
        this.selectedColor = selectedColor;
    }

    public static Color showDialog(JComponent owner, Color color) {
        final JSimpleColorChooser pane = new JSimpleColorChooser();
        // Seeding the chooser with the current colour makes that colour the result if the dialog
        // closes without a button click.
        pane.setSelectedColor(color);
        final MgDialog dialog = new MgDialog(owner, I18n.i18n("JSimpleColorChooser.Title","Choose color"), true, pane);
        // Any action from the pane, a colour click or a forwarded cancel, closes the dialog.
        pane.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
        return pane.getSelectedColor();
    }

    // Button for "no color", marked with a black cross
    private class NoColorButton extends MgButton {

        /**
         * Draws the cross on top of the normal button painting and then restores the Graphics
         * colour, so later painting with the same Graphics is unaffected.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Color color = g.getColor();
            g.setColor(Color.BLACK);
            g.drawLine(0, 0, getWidth(), getHeight());
            g.drawLine(getWidth(), 0, 0, getHeight());
            g.setColor(color);
        }
    }

    public static void main(String[] args) {
        showDialog(null, null);
    }
}

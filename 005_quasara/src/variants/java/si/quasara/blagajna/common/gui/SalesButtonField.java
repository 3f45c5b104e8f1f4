/*
 * Builds a touch-screen editor for a sales button: a fixed-size multi-line text area that shows
 * the button's text and background colour, with a colour chooser beside it. The area's size is
 * derived from the organization unit's service point column and line counts. Its font is forced to
 * bold, and it paints an optional small label in its bottom-right corner. A replaceable null
 * colour stands for "no colour": it is displayed, but reported as null. The panel is shown only
 * when the POS module is enabled.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.TextComponent;
import si.quasara.common.util.TouchScreenUtils;

public class SalesButtonField extends JPanel implements TextComponent {

    private MgTextArea textArea;
    private Color buttonColor;
    private Color nullColor = AdvantikConstants.NULL_COLOR;
    /**
     * This label is never added to a container; it is only sized and painted inside the text
     * area's paintComponent.
     */
    private JComponent bottomRightLabel;
    private JSimpleColorChooser simpleColorChooser;

    public SalesButtonField() {
        super(new BorderLayout(5, 5));

        textArea = new MgTextArea() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                final Color prevColor = g.getColor();
                if (bottomRightLabel != null) {
                    // On each paint the label is set to its preferred size, then drawn by
                    // translating the graphics to the bottom-right corner inside the margin.
                    // Translating back afterwards keeps later painting from being offset.
                    bottomRightLabel.setSize(bottomRightLabel.getPreferredSize());
                    int dx = getWidth() - getMargin().right - bottomRightLabel.getSize().width;
                    int dy = getHeight() - getMargin().bottom - bottomRightLabel.getSize().height;
                    g.translate(dx, dy);
                    bottomRightLabel.paint(g);
                    g.translate(-dx, -dy);
                }
                g.setColor(prevColor);
            }

            @Override
            public void setFont(Font f) {
                // The label is null while the constructor runs. Only fonts set after
                // setBottomRightLabel also reach it, as a plain 10-point version.
                super.setFont(f.deriveFont(Font.BOLD));
                if (bottomRightLabel != null) {
                    bottomRightLabel.setFont(f.deriveFont(Font.PLAIN, 10f));
                }
            }
        };

        textArea.setFont(getFont());

        int columns = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
        int lines = OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();

        // Three pixels per column, or per line, are taken off before dividing. For example, an
        // area 600 wide with 4 columns gives (600 - 12) / 4 = 147. A count of zero throws
        // ArithmeticException.
        int width = (AdvantikConstants.BUTTON_AREA_WIDTH - 3 * columns) / columns;
        int height = (AdvantikConstants.BUTTON_AREA_HEIGHT - 3 * lines) / lines;

        textArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                BorderFactory.createEmptyBorder(3, 6, 3, 3)));
        textArea.setMaximumSize(new Dimension(width, height));
        textArea.setMinimumSize(new Dimension(width, height));
        textArea.setPreferredSize(new Dimension(width, height));
        TouchScreenUtils.decorate(textArea);
        textArea.putClientProperty("NoInputDialogOnClick", true);
        textArea.setMargin(new Insets(2, 8, 2, 8));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        add(new BorderAlignedPanel(textArea, BorderLayout.NORTH), BorderLayout.WEST);

        simpleColorChooser = new JSimpleColorChooser(false);
        simpleColorChooser.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                // A cleared chooser returns null, which becomes the null colour.
                Color selectedColor = simpleColorChooser.getSelectedColor();
                setButtonColor(selectedColor == null ? nullColor : selectedColor);
            }
        });
        JPanel colorPanel = new JPanel(new GridLayout());
        colorPanel.add(simpleColorChooser);
        add(new BorderAlignedPanel(colorPanel, BorderLayout.NORTH), BorderLayout.EAST);

        setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
    }

    @Override
    public String getText() {
        return textArea.getText();
    }

    @Override
    public void setText(String text) {
        textArea.setText(text);
    }

    public void setTextButtonVisible(boolean b) {
    }

    public void setButtonColor(Color buttonColor) {
        this.buttonColor = buttonColor == null ? nullColor : buttonColor;
        textArea.setBackground(this.buttonColor);
    }

    public Color getButtonColor() {
        // Returns null both before any colour is set and while the null colour itself is current;
        // the check compares references.
        return buttonColor == nullColor ? null : buttonColor;
    }

    public JComponent getBottomRightLabel() {
        return bottomRightLabel;
    }

    public void setBottomRightLabel(JComponent bottomRightLabel) {
        this.bottomRightLabel = bottomRightLabel;
    }

    public boolean isEntered() {
        // && binds tighter than ||, so any non-empty text or any real colour counts as entered.
        return getText() != null && getText().length() > 0 || getButtonColor() != null;
    }

    public void setNullColor(Color nullColor) {
        this.nullColor = nullColor == null ? AdvantikConstants.NULL_COLOR : nullColor;
    }

    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // Component.firePropertyChange skips the event when the boolean value did not change.
        firePropertyChange("visible", oldValue, visible);
    }
}

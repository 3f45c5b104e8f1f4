/*
 * Editor for a sales button's label text and colour, with a fixed-size text area on the left and
 * an embedded colour palette on the right. The text area's size comes from the service point grid
 * settings. It can paint an extra component in its bottom-right corner, and it shows the chosen
 * colour as its background. A palette click maps null to nullColor, and getButtonColor maps
 * nullColor back to null. The panel is visible only when the POS module is enabled, and changes to
 * its visibility are reported as a "visible" property change.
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
    /**
     * This stands for "no colour". getButtonColor compares against it by reference.
     */
    private Color nullColor = AdvantikConstants.NULL_COLOR;
    private JComponent bottomRightLabel;
    private JSimpleColorChooser simpleColorChooser;
    
    public SalesButtonField() {
        super(new BorderLayout(5, 5));
        textArea = new MgTextArea() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Color prevColor = g.getColor();
                if (bottomRightLabel!=null) {
                    // The label is not in the component tree, so it is given its preferred size
                    // here and painted by hand.
                    bottomRightLabel.setSize(bottomRightLabel.getPreferredSize());
                    int dx = getWidth() - getMargin().right - bottomRightLabel.getSize().width;
                    int dy = getHeight() - getMargin().bottom - bottomRightLabel.getSize().height;
                    // The Graphics is shifted so the label's origin lands at the bottom-right
                    // corner inside the margin, and it is shifted back afterwards so the rest of
                    // the painting is unaffected.
                    g.translate(dx, dy);
                    bottomRightLabel.paint(g);
                    g.translate(-dx, -dy);
                }
                g.setColor(prevColor);
            }
            
            @Override
            public void setFont(Font f) {
                // The button text is always bold, while the corner label gets a plain 10-point
                // version of the same font family.
                super.setFont(f.deriveFont(Font.BOLD));
                if (bottomRightLabel!=null) {
                    bottomRightLabel.setFont(f.deriveFont(Font.PLAIN, 10));
                }
            }
        };
        textArea.setFont(getFont());
        int columns = OrganizationUnitSettings.getInstance().getNumberOfServicePointColumns();
        int lines = OrganizationUnitSettings.getInstance().getNumberOfServicePointLines();
        // The button area is divided evenly, with 3 pixels per column for gaps. For example, an
        // area width of 600 with 5 columns gives (600 - 15) / 5 = 117 pixels. The column and line
        // counts must be non-zero.
        int width = (AdvantikConstants.BUTTON_AREA_WIDTH - 3 * columns) / columns;
        int height = (AdvantikConstants.BUTTON_AREA_HEIGHT - 3 * lines) / lines;
        textArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(3, 6, 3, 3)));
        textArea.putClientProperty("FontSizeFactor", .7f);
        textArea.setMaximumSize(new Dimension(width, height));
        textArea.setMinimumSize(new Dimension(width, height));
        textArea.setPreferredSize(new Dimension(width, height));
        TouchScreenUtils.decorate(textArea);
        textArea.putClientProperty("NoInputDialogOnClick", true);
        textArea.setMargin(new Insets(2, 8, 2, 8));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        add(new BorderAlignedPanel(textArea, BorderLayout.NORTH), BorderLayout.WEST);
        // The palette is created without a cancel button, and every click applies the colour right
        // away.
        simpleColorChooser = new JSimpleColorChooser(false);
        simpleColorChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Color selectedColor = simpleColorChooser.getSelectedColor();
                setButtonColor(selectedColor == null ? nullColor : selectedColor);
            };
        });
        JPanel colorPanel = new JPanel(new GridLayout());
        colorPanel.add(simpleColorChooser);
        add(new BorderAlignedPanel(colorPanel, BorderLayout.NORTH), BorderLayout.EAST);
        setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    public void setTextButtonVisible(boolean setVisible) {
    }

    public void setButtonColor(Color buttonColor) {
        // A null colour is stored as the nullColor instance itself, which is what lets
        // getButtonColor recognise it.
        this.buttonColor = buttonColor == null ? nullColor : buttonColor;
        textArea.setBackground(this.buttonColor);
    }
    
    public Color getButtonColor() {
        // The check is by reference, so if setNullColor is called after a colour was set, the old
        // no-colour value is no longer reported as null.
        return buttonColor==nullColor ? null : buttonColor;
    }

    public JComponent getBottomRightLabel() {
        return bottomRightLabel;
    }

    public void setBottomRightLabel(JComponent bottomRightLabel) {
        this.bottomRightLabel = bottomRightLabel;
    }

    public boolean isEntered() {
        // This parses as (text non-null and non-empty) OR a colour was chosen, so either one alone
        // counts as entered.
        return getText() != null && getText().length() > 0 || getButtonColor()!=null;
    }

    public void setNullColor(Color nullColor) {
        // Passing null restores AdvantikConstants.NULL_COLOR, so nullColor is never null.
        this.nullColor = nullColor == null ? AdvantikConstants.NULL_COLOR : nullColor;
    }
    
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // The old value is read before the change, so listeners get an accurate before and after
        // pair.
        firePropertyChange("visible", oldValue, visible);
    }

    public MgTextArea getTextArea() {
        return textArea;
    }
}

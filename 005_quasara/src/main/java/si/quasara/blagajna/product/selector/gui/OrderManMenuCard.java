/*
 * Builds a printable Swing card for one shortcut page, with every length given in millimetres and
 * turned into dots by getDots at 10 dots per mm. The card stacks a black panel, which holds a grid
 * of rounded buttons with one cell per page row and column, above a centred footer label.
 * printCard creates the card and hands it to ComponentPrinter for the current workstation's A4
 * printer, together with the dot scale and the card size in mm.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.product.selector.data.CatalogShortcut;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.common.gui.MultiLineButtonUI;
import si.quasara.common.util.ComponentPrinter;

/**
 * Tiskanje strani izbirnika za OrderMan
 *
 */
public class OrderManMenuCard extends JPanel {
    /**
     * Gap between grid cells, both across and down; 0.5 mm becomes 5 dots.
     */
    private static final float BUTTON_SPACING_MM = 0.5F;
    private static final float WIDTH_MM = 58F;
    private static final float HEIGHT_MM = 95.2F;
    private static final int BUTTON_ARC_SIZE = 20;
    private static final float FONT_SIZE = 2.2F;
    /**
     * The same scale is passed to ComponentPrinter along with the card size in mm.
     */
    public static final float DOTS_PER_MM = 10;

    /**
     * Ustvari kartico z gumbi strani izbirnika
     *
     * @param page Stran za tiskanje
     */
    public OrderManMenuCard(CatalogShortcutPage page) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createLineBorder(Color.BLACK));
        JPanel blackPanel = new JPanel(new BorderLayout());
        // Black margins of 2 mm on top, 1.5 mm on each side and 4 mm below frame the button grid.
        blackPanel.setBorder(BorderFactory.createEmptyBorder(getDots(2), getDots(1.5F), getDots(4), getDots(1.5F)));
        blackPanel.setBackground(Color.BLACK);
        blackPanel.add(new ButtonPanel(page));
        add(blackPanel, BorderLayout.NORTH);
        JLabel footerLabel = new JLabel("Quasara Advantik", JLabel.CENTER);
        footerLabel.setFont(footerLabel.getFont().deriveFont(Font.BOLD, getDots(FONT_SIZE)));
        add(footerLabel, BorderLayout.CENTER);
        // The preferred size is in dots, so a width of 58 mm becomes 580 dots.
        setPreferredSize(new Dimension(getDots(WIDTH_MM), getDots(HEIGHT_MM)));
    }

    /**
     * The cast truncates toward zero, so fractional dots are dropped.
     */
    private static int getDots(float mm) {
        return (int) (mm * DOTS_PER_MM);
    }

    private class ButtonPanel extends JPanel {
        public ButtonPanel(CatalogShortcutPage page) {
            // Grid dimensions come from the page, and the loops below fill the grid row by row, so
            // each shortcut lands in its own row and column.
            super(new GridLayout(page.getRows(), page.getCols(), getDots(BUTTON_SPACING_MM), getDots(BUTTON_SPACING_MM)));
            setBackground(Color.BLACK);
            setPreferredSize(new Dimension(getDots(55), getDots(76.5F)));

            for (int row = 0; row < page.getRows(); row++) {
                for (int col = 0; col < page.getCols(); col++) {
                    CatalogShortcut shortcut = page.getShortcut(row, col);
                    // Empty cells still get a blank label because GridLayout places components in
                    // add order, and a skipped cell would shift every later button.
                    if (shortcut == null) {
                        add(new JLabel());
                    } else {
                        add(new Button(shortcut));
                    }
                }
            }
        }

        public void paint(Graphics g) {
            // Children are painted first so the four marker circles drawn afterwards sit on top of
            // the buttons. The caller's colour is restored at the end.
            super.paint(g);

            Color color = g.getColor();

            paintDot(g, 4.8F, 1);
            paintDot(g, 53, 1);
            paintDot(g, 2, 73.6F);
            paintDot(g, 53, 73.6F);

            g.setColor(color);
        }

        /**
         * Draws a black circle outline 1.6 mm (16 dots) across, centred on (x, y) in mm, then a
         * white outline inset by 2 dots on each side, 12 dots across.
         */
        private void paintDot(Graphics g, float x, float y) {
            g.setColor(Color.BLACK);
            g.drawOval(getDots(x - 0.8F), getDots(y - 0.8F), getDots(1.6F), getDots(1.6F));
            g.setColor(Color.WHITE);
            g.drawOval(getDots(x - 0.8F) + 2, getDots(y - 0.8F) + 2, getDots(1.6F) - 4, getDots(1.6F) - 4);
        }
    }

    /**
     * Ustvari sliko strani in jo natisne na privzeti WorkStation printer za A4
     *
     * @param page Stran za tiskanje
     */
    public static void printCard(CatalogShortcutPage page) {
        OrderManMenuCard panel = new OrderManMenuCard(page);
        ComponentPrinter.printComponent(panel, "OrdermanMenuCard", true, Workstation.currentWorkstation().getA4Printer(), DOTS_PER_MM, 20, WIDTH_MM, HEIGHT_MM);
    }

    private static class Button extends JComponent {
        private CatalogShortcut shortcut;

        public Button(CatalogShortcut shortcut) {
            this.shortcut = shortcut;
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            Color color = g.getColor();

            g2.setColor(Color.BLACK);
            // Filling the shortcut colour 1 dot inside a full black rounded rectangle leaves a
            // 1-dot black outline around each button.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), BUTTON_ARC_SIZE, BUTTON_ARC_SIZE);
            g2.setColor(shortcut.getDisplayColor());
            g2.fillRoundRect(1, 1, getWidth() - 2, getHeight() - 2, BUTTON_ARC_SIZE - 1, BUTTON_ARC_SIZE - 1);
            g2.setColor(Color.BLACK);
            Rectangle clipBounds = g2.getClipBounds();
            // Text is clipped 1 dot inside the paint area so it cannot overwrite the outline.
            // Clip, colour and font are restored after painting.
            g2.setClip(new Rectangle(clipBounds.x + 1, clipBounds.y + 1, clipBounds.width - 2, clipBounds.height - 2));
            Font font = g2.getFont();
            // The bold font is set on the component rather than on the Graphics, with a size of
            // 2.2 mm expressed in dots.
            setFont(font.deriveFont(Font.BOLD, getDots(FONT_SIZE)));
            paintText(g2, shortcut.getText(), clipBounds);
            g2.setColor(color);
            g2.setClip(clipBounds);
            g2.setFont(font);
        }

        private void paintText(Graphics2D g2, String text, Rectangle textRect) {
            MultiLineButtonUI.paintText(g2, this, text, textRect,
                    true, true, 0, 0, new Insets(0, 0, 0, 0));
        }
    }
}

/*
 * Prints entities on a grid of labels laid out by a LabelTemplate, which gives paper size,
 * borders, gaps, labels per row and rows per page in millimetres. The constructor derives each
 * cell's width and height. print fills one page's cells row by row: it loads each entity into a
 * shared data provider, together with its matching custom value when a custom list is given. It
 * then draws the image the formatter renders from the template text. fillTextPane separately
 * replays a list of strings, icons, components and styles into a text pane.
 */
package si.quasara.blagajna.common.util.labels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.AttributeSet;
import javax.swing.text.Style;

import org.hibernate.Session;

import si.quasara.blagajna.common.LabelTemplateDataProvider;
import si.quasara.blagajna.common.LabelTemplateFormatter;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.mgwidget.MgTextPane;

public class LabelTemplatePrinter implements Printable {
    private List<Entity> entities;
    private LabelTemplate template;
    private Session session;
    /**
     * When set, this list runs parallel to entities, and the entry at the same index is passed
     * along with each entity.
     */
    private List custom = null;

    private static final FontUIResource FONT = new FontUIResource("Arial", Font.PLAIN, 12);

    final double PIXELS_PER_MM = 72.0 / 25.4;

    int remaining;
    /**
     * Size of one label cell in millimetres.
     */
    final double width, height;

    public LabelTemplatePrinter(List<? extends Entity> entities, LabelTemplate template, Session session, List customProperties) {
        this.entities = new ArrayList<>(entities);
        this.template = template;
        this.session = session;
	if (customProperties != null) custom = new ArrayList<>(customProperties);
	// For example, 210 mm paper with 10 mm borders on each side, 3 labels per row and a 5 mm gap
	// gives (210 - 10 - 10 - 2 × 5) / 3 = 60 mm per cell.
	this.width = (template.getPaperWidth() - template.getLeftBorder() - template.getRightBorder() - (template.getLabelsPerRow() - 1.0d) * template.getHorizontalGap()) / template.getLabelsPerRow();
	this.height = (template.getPaperHeight() - template.getTopBorder() - template.getBottomBorder() - (template.getRowsPerPage() - 1.0d) * template.getVerticalGap()) / template.getRowsPerPage();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // Labels per page equal labels per row times rows per page; for example, 3 × 8 = 24 per
        // page, so 50 entities give 3 pages.
        if (pageIndex < Math.ceil((double) entities.size() / (template.getLabelsPerRow() * template.getRowsPerPage()))) {

            Graphics2D g2d = (Graphics2D) graphics;

	    // Index of the first entity on this page.
	    int offset = pageIndex * template.getLabelsPerRow() * template.getRowsPerPage();
	    // Moves the origin to the inner corner of the top and left borders, converted to points.
	    g2d.translate(template.getLeftBorder() * PIXELS_PER_MM, template.getTopBorder() * PIXELS_PER_MM);
	    AffineTransform T = g2d.getTransform();

	    MgTextPane component = new MgTextPane();
	    Dimension d = new Dimension(300, (int) (300 * height / width));
	    component.setMinimumSize(d);
	    component.setPreferredSize(d);
	    component.setMaximumSize(d);
	    component.setSize(d);
	    component.setFont(component.getFont().deriveFont((float) template.getFontSize()));
	    initComponent(component, (float) template.getFontSize());

	    // The provider is created from the last non-null entity and reused for all cells, so every
	    // entity is expected to be of the same kind.
	    Entity sample = null;
	    for (int i = entities.size() - 1; i >= 0 && sample == null; i--) {
		sample = entities.get(i);
	    }
	    LabelTemplateDataProvider dataProvider = LabelTemplateDataProvider.newDataProviderForEntity(sample, session);
	    LabelTemplateFormatter formatter = new LabelTemplateFormatter();
	    formatter.setDataProvider(dataProvider);

	    // Cells are filled row by row, and both loops stop at the last entity, so the final page
	    // may be partly filled.
	    for (int y = 0; y < template.getRowsPerPage() && offset < entities.size(); y++) {
		for (int x = 0; x < template.getLabelsPerRow() && offset < entities.size(); x++, offset++) {
		    // Because the transform is reset to T after each cell, this translation is measured
		    // from the page origin: one cell plus one gap per step, converted to points.
		    g2d.translate(x * (template.getHorizontalGap() + width) * PIXELS_PER_MM, y * (template.getVerticalGap() + height) * PIXELS_PER_MM);
		    // Uniform scale under which 300 units span exactly one cell width.
		    g2d.scale(width / 300 * PIXELS_PER_MM, width / 300 * PIXELS_PER_MM);

		    // A null entry leaves its cell blank but still takes up a slot.
		    if (entities.get(offset) != null) {
			if (custom == null) {
			    dataProvider.setData(entities.get(offset));
			} else {
			    // The custom list must have an entry at every printed index.
			    dataProvider.setData(entities.get(offset), custom.get(offset));
			}
			
			// The formatter receives the cell's height-to-width ratio and the template font size
			// along with the template text.
			g2d.drawImage(formatter.format(template.getTemplate(), height / width, template.getFontSize(), false), 0, 0, null);
		    }
		    g2d.setTransform(T);
		}
	    }
            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }

    /**
     * Starts from Arial 12, applies the given size, and then applies the style stored in the
     * component's "FontStyle" client property, if any.
     */
    private void initComponent(JComponent component, Float fontSize) {
	component.setForeground(Color.BLACK);
	component.setBackground(Color.WHITE);
	component.setOpaque(false);
	Integer fontStyle = (Integer) component.getClientProperty("FontStyle");
	Font font = FONT;
	if (fontSize != null) {
	    font = font.deriveFont(fontSize.floatValue());
	}
	if (fontStyle != null) {
	    font = font.deriveFont(fontStyle.intValue());
	}
	component.setFont(font);
    }

    public static void fillTextPane(List<Object> objects, JTextPane textPane) {
	// Selecting everything first lets the first inserted item replace the pane's existing content.
	textPane.selectAll();
	for (Object ien : objects) {
            if (ien instanceof String) textPane.replaceSelection((String) ien);
	    else if (ien instanceof Icon) textPane.insertIcon((Icon) ien);
	    else if (ien instanceof Component) textPane.insertComponent((Component) ien);
	    else if (ien instanceof Style) textPane.setCharacterAttributes((AttributeSet) ien, false);
	    else if (ien instanceof LabelTemplateFormatter.ParagraphStyleWrapper) textPane.setParagraphAttributes(((LabelTemplateFormatter.ParagraphStyleWrapper) ien).getStyle(), false);
            else throw new IllegalArgumentException("Unexpected class " + ien.getClass().getName());
        }
    }

}

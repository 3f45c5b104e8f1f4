/*
 * Holds a document template's name, tooltip text, background colour, icon resource and size
 * limits, and builds a new Swing label for it on each getLabel call. A map of named properties
 * travels with the template. clone gives each copy its own map, so properties can differ per copy
 * while the other fields stay shared.
 */
package si.quasara.blagajna.document;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class DocumentTemplateInstance implements Cloneable {
    private String name;

    private String description;

    private Color backgroungColor;

    private String icoFilename;

    private Dimension minSize;

    private Dimension maxSize;

    private Dimension  preferedSize;
    /**
     * Keyed by the text passed to addProperty. Adding an existing key replaces the earlier value.
     */
    private Map<String, Object> propertiesMap = new HashMap<String, Object>();

    private boolean focus;

    public DocumentTemplateInstance(String name, String description, Color backgroungColor, String icoFilename, Dimension minSize, Dimension maxSize, Dimension prefSize)
    {
        this.name = name;
        this.description = description;
        this.backgroungColor = backgroungColor;
        this.icoFilename = icoFilename;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.preferedSize = prefSize;
    }

    /**
     * Returns a new JLabel on each call, so changing one label does not affect the others.
     */
    public JLabel getLabel() {
        return createLabel();
    }

    public void addProperty(String description, Object value) {
        propertiesMap.put(description, value);
    }

    public Map<String, Object> getPropertiesMap() {
        // Returns the live map, so changes made by a caller affect this instance.
        return propertiesMap;
    }

    private JLabel createLabel() {
        JLabel label = new JLabel(name);
        label.setToolTipText(description);
        label.setBackground(backgroungColor);
        label.setBorder(new LineBorder(new Color(0, 0, 0)));
        label.setMinimumSize(minSize);
        label.setMaximumSize(maxSize);
        // The preferred size is also set as the current size, so the label has that size even
        // before any layout pass.
        label.setSize(preferedSize);
        label.setPreferredSize(preferedSize);

        // The icon path is resolved relative to this class's package unless it begins with a
        // slash.
        label.setIcon(new ImageIcon(getClass().getResource(icoFilename)));
        // A JLabel is transparent by default, and it must be opaque for its background colour to
        // be painted.
        label.setOpaque(true);
        return label;
    }

    public String getIcoFilename() {
        return icoFilename;
    }

    public Color getBackgroungColor() {
        return backgroungColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The size getters return copies, so callers cannot change the stored dimensions. The
     * constructor stores the objects it is given without copying them.
     */
    public Dimension getMinSize() {
        return (Dimension)minSize.clone();
    }

    public Dimension getMaxSize() {
        return (Dimension)maxSize.clone();
    }

    public Dimension getPreferedSize() {
        return (Dimension)preferedSize.clone();
    }

    public boolean isFocus() {
        return focus;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    /**
     * super.clone copies fields shallowly, so the map is replaced by a new HashMap holding the
     * same values, while the Dimension and Color objects stay shared. Since the class implements
     * Cloneable, the catch cannot be reached.
     */
    public Object clone() {
        try {
            DocumentTemplateInstance copy = (DocumentTemplateInstance) super.clone();
            copy.propertiesMap = new HashMap<String, Object>(propertiesMap);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
    }
}

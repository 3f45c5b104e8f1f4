/*
 * Button that holds an optional Color and paints it as its own background, opening either
 * JSimpleColorChooser or the standard JColorChooser when clicked. setColor is the only place that
 * stores the value and updates the background; the bound-property, GuiField and Resettable methods
 * all read or write through getColor and setColor. The constructor writes translated chooser
 * labels into the global UIManager defaults, so they apply beyond this one field.
 */
package si.quasara.blagajna.order.gui.selectors;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.common.I18n.widgetI18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.gui.JSimpleColorChooser;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.util.ObjectUtils;

/**
 * Field for setting a color value. 
 */
public class JColorField extends MgButton implements Resettable, GuiField, NewBoundComponent<Color> {
                                      
    private Color color;
    /**
     * Background shown while color is null; it stays null until setNullColor is called.
     */
    private Color nullColor;
    private boolean isSimpleChooserDialog;    
    private String boundProperty;

    public JColorField() {
        super(widgetI18n("JColorField.SelectButton", "", "Click to select a color!"));
               
		// These defaults are written again each time a JColorField is constructed.
		UIManager.put("ColorChooser.okText", i18n("JColorField.ColorChooser.OkText", "OK"));
		UIManager.put("ColorChooser.cancelText", i18n("JColorField.ColorChooser.CancelText", "Cancel"));
		UIManager.put("ColorChooser.resetText", i18n("JColorField.ColorChooser.ResetText", "Reset"));
		UIManager.put("ColorChooser.hsbRedText", i18n("JColorField.ColorChooser.HsbRedText", "R"));
		UIManager.put("ColorChooser.hsbGreenText", i18n("JColorField.ColorChooser.HsbGreenText", "G"));
		UIManager.put("ColorChooser.hsbBlueText", i18n("JColorField.ColorChooser.HsbBlueText", "B"));
		UIManager.put("ColorChooser.hsbHueText", i18n("JColorField.ColorChooser.HsbHueText", "H"));
		UIManager.put("ColorChooser.hsbSaturationText", i18n("JColorField.ColorChooser.HsbSaturationText", "S"));
		UIManager.put("ColorChooser.hsbBrightnessText", i18n("JColorField.ColorChooser.HsbBrightnessText", "B"));
		UIManager.put("ColorChooser.hsbNameText", i18n("JColorField.ColorChooser.HsbNameText", "HSB"));
		UIManager.put("ColorChooser.swatchesRecentText", i18n("JColorField.ColorChooser.SwatchesRecentText", "Recent"));		
		UIManager.put("ColorChooser.swatchesNameText", i18n("JColorField.ColorChooser.SwatchesNameText", "Swatches"));
		UIManager.put("ColorChooser.rgbNameText", i18n("JColorField.ColorChooser.RgbNameText", "RGB"));
		UIManager.put("ColorChooser.rgbRedText", i18n("JColorField.ColorChooser.RgbRedText", "Red"));
		UIManager.put("ColorChooser.rgbGreenText", i18n("JColorField.ColorChooser.RgbGreenText", "Green"));
		UIManager.put("ColorChooser.rgbBlueText", i18n("JColorField.ColorChooser.RgbBlueText", "Blue"));
		UIManager.put("ColorChooser.sampleText", i18n("JColorField.ColorChooser.SampleText", "Sample Text Sample Text"));
		UIManager.put("ColorChooser.previewText", i18n("JColorField.ColorChooser.PreviewText", "Preview"));
        				        		
        addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The simple chooser's result is stored as returned, so a null result clears the
                // color. The standard chooser returns null on cancel, which leaves the old color
                // in place.
                if (isSimpleChooserDialog) {
                	Color selectedColor = JSimpleColorChooser.showDialog(JColorField.this, getColor());                    
                	setColor(selectedColor);                	
                }
                else {                    
                	Color selectedColor = JColorChooser.showDialog(JColorField.this, i18n("JColorField.ColorChooserDialogTitle", "Choose Color"), getColor());
                	if (selectedColor != null) { //the user didn't cancel
                		setColor(selectedColor);
                	}
                }                
            }
                        
        });

        // A new field starts with no color.
        setColor(null);    
    }
    
    public String getBoundProperty() {
        return boundProperty;
    }

	@Override
	public void setBoundPropertyValue(Color value) {
		setColor(value);		
	}

	@Override
	public Color getBoundPropertyValue() {
		return getColor();
	}

	@Override
	public boolean isModified(Color value) {
		// Returns true when the given value differs from the current color.
		return ObjectUtils.isDifferent(value, getColor());
	}

	public void setBoundProperty(String boundProperty) {
        this.boundProperty = boundProperty;
    }

        
    @Override
    public Dimension getPreferredSize() { 
        // The preferred size is combined with 20 by 20 so the button stays visible even with a
        // short label.
        return MgWidgetUtils.max(super.getPreferredSize(), new Dimension(20,20));
    }
    
    public void reset() {
        setColor(null);
    }
    
    public void setNullColor(Color nullColor) {
        // Null falls back to AdvantikConstants.NULL_COLOR. The current background is not
        // repainted; the new value takes effect on the next setColor.
        if (nullColor == null) {
            this.nullColor = AdvantikConstants.NULL_COLOR;
        }
        else {
            this.nullColor = nullColor;
        }
    }
    
    public void setColor(Color color) {
    	this.color = color;
        this.setBackground(color == null ? nullColor : color);        
    }

    public Color getColor() {
        return color;
    }

    public boolean isSimpleChooserDialog() {
        return isSimpleChooserDialog;
    }

    public void setSimpleChooserDialog(boolean simpleChooserDialog) {
        this.isSimpleChooserDialog = simpleChooserDialog;
    }   
    
    
	@Override
	public JComponent getFieldComponent() {		
		return this;
	}


	@Override
	public void setData(Object data) {
		// The UNDEFINED marker is shown as brightened black, unlike null, which shows nullColor;
		// any other data must be a Color or null for the cast to succeed.
		if (data == UNDEFINED) {
			setColor(Color.BLACK.brighter());
			return;
		}
		
        setColor((Color) data);		
	}


	@Override
	public Object getData() {
		return getColor();
	}


	@Override
	public void addStateChangedListener(GuiFieldListener listener) {
		// GuiFieldListeners share the button's inherited listenerList, which getGuiFieldListeners
		// exposes.
		listenerList.add(GuiFieldListener.class, listener);		
	}


	@Override
	public void removeStateChangedListener(GuiFieldListener listener) {
		listenerList.remove(GuiFieldListener.class, listener);		
	}


	@Override
	public EventListenerList getGuiFieldListeners() {
		return listenerList;
	}	
	
}

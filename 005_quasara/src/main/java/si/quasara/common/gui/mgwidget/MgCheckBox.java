/*
 * A check box that adds default-based reset and entry detection, property binding, privilege
 * gating of clicks, a third "undefined" state for GuiField data, and saving of its selection to
 * user properties. Every item state change clears the undefined flag and notifies the
 * GuiFieldListeners kept in the component's listenerList. The static block wraps the look-and-feel
 * check box icon in MyIcon when the class loads. Check boxes that use the default icon afterwards
 * paint a gray square whenever an MgCheckBox's undefined flag is set.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.SaveableComponent;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.widget.MgInputFieldSupport;
import si.quasara.common.gui.widget.NewBoundComponent;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;

public class MgCheckBox extends JCheckBox implements Resettable, NewBoundComponent<Boolean>, GuiField,
    SaveableComponent {

  /**
   * Holds the required and error-display state that the Resettable and bound-component methods
   * delegate to.
   */
  private MgInputFieldSupport inputFieldSupport = new MgInputFieldSupport(this);
  private Privilege privilege;
  private String boundProperty;
  /**
   * Selection that reset restores, that a null bound value maps to, and that isEntered compares
   * against.
   */
  private boolean selectedDefault;
  /**
   * True only after setData(UNDEFINED); any later selection change clears it through the item
   * listener.
   */
  private boolean undefined;

  static {
    // Replaces the global default so that MyIcon draws the original icon first and then the
    // undefined overlay.
    UIManager.getDefaults().put("CheckBox.icon", new MyIcon(UIManager.getIcon("CheckBox.icon")));
  }
  
  /**
   * Constructor
   */
  public MgCheckBox() {
    this("MgCheckBox");
  }

  /**
   * Constructor
   */
  public MgCheckBox(WidgetI18n i18n) {
    // The i18n default text becomes the initial label, then the i18n object is stored and applied
    // to the component.
    this(i18n.getTextDefaultValue());
    MgWidgetUtils.setWidgetI18n(this, i18n);
    MgWidgetUtils.i18nComponent(this, true);
  }
  
  /**
   * Constructor
   */
  public MgCheckBox(String text) {
    this(text, false);
  }

  /**
   * Constructor
   */
  public MgCheckBox(String text, boolean selected) {
    super(text);
    MgWidgetUtils.storeDefaultForegroundColor(this);
    // Item events also fire for programmatic setSelected calls that change the selection, so
    // setData, reset and loadState all clear undefined and notify GuiField listeners.
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        undefined = false;
        fireGuiFieldStateChange();
      }
    });
    addActionListener(ActionCommandLog.ACTION_LISTENER);
    setSelected(selected);
  }

  @Override
  public Dimension getPreferredSize() {
    // Combines a copy of the minimum size with the superclass preferred size through
    // MgWidgetUtils.max.
    return MgWidgetUtils.max((Dimension) getMinimumSize().clone(), super.getPreferredSize());
  }

  public void setSelectedDefault(boolean selectedDefault) {
    this.selectedDefault = selectedDefault;
    setSelected(selectedDefault);
  }

	public boolean isSelectedDefault() {
  	return selectedDefault;
	}

	/**
	 * Example: with default false and the box checked, the box counts as entered; unchecking it
	 * again makes it not entered.
	 */
	public boolean isEntered() {
		return isSelected() != selectedDefault;
	}

	public void reset() {
		setSelected(selectedDefault);
	}

  public String getZz_i18n() {
  	WidgetI18n widgetI18n = getWidgetI18n();
  	return widgetI18n == null ? null : widgetI18n.toZZI18n();
  }
  
  public void setZz_i18n(String zz_i18n) {
  	setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
  }
  
  public void setWidgetI18n(WidgetI18n widgetI18n) {
  	MgWidgetUtils.setWidgetI18n(this, widgetI18n);
  	MgWidgetUtils.i18nComponent(this);
  }

  public WidgetI18n getWidgetI18n() {
  	return MgWidgetUtils.getWidgetI18n(this);
  }

  public Privilege getPrivilege() {
    return privilege;
  }

  public void setPrivilege(Privilege privilege) {
  	this.privilege = privilege;
		MgWidgetUtils.updatePrivilegedComponent(this, privilege);
  }
  
  /**
   * Re-enabling reapplies the privilege rules after the labels are updated; disabling only updates
   * the labels.
   */
  public void setEnabled(boolean enabled) {
  	super.setEnabled(enabled);
  	MgWidgetUtils.enableOrDisableLabels(this);
		if (enabled)
			MgWidgetUtils.updatePrivilegedComponent(this, privilege);
  }
  
	/**
	 * When the current user lacks the privilege, the click has already toggled the selection, so
	 * it is toggled back first. Only if PrivilegeUtils.obtainPrivilege succeeds is it toggled
	 * again and the action fired. Otherwise the box stays as before and action listeners are not
	 * called. Each toggle produces its own item event.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		// Dovoli aktivacijo tudi po upravljaljski pravici preko dogovora
		if (privilege != null && !User.currentUser().hasPrivilege(privilege)) {
			// Ne pusti trenutnega klika
			setSelected(!isSelected());
			// Prevei se s pravico
			if (PrivilegeUtils.obtainPrivilege(this, privilege)) {
				// Ce uspesno, obrni ga nazaj z upostevanjem pravice
				setSelected(!isSelected());
				super.fireActionPerformed(event);
			}
		} else {
			// Sporoci akcijo je tako
			super.fireActionPerformed(event);
		}
	}
	
  @Override
  public void addNotify() {
  	super.addNotify();
  	MgWidgetUtils.i18nComponent(this);
  }

  public String getBoundProperty() {
    return boundProperty;
  }

  public void setBoundProperty(String boundProperty) {
    this.boundProperty = boundProperty;
  }

  public void setBoundPropertyValue(Boolean value) {
    // A null bound value restores the default selection instead of clearing the box.
    setSelected(value == null ? selectedDefault : value);
  }

  public Boolean getBoundPropertyValue() {
    return isSelected();
  }
  
  public boolean isModified(Boolean value) {
    // A null value is judged against the default through isEntered; otherwise the given Boolean is
    // compared with the current selection.
    return value == null ? isEntered() : ObjectUtils.isDifferent(value.booleanValue(), isSelected());
  }

  public boolean isRequired() {
		return inputFieldSupport.isRequired();
	}

	public void setRequired(boolean required) {
		inputFieldSupport.setRequired(required);
	}

	public boolean isShowingError() {
		return inputFieldSupport.isShowingError();
	}

	public void setShowingError(boolean showingError) {
		inputFieldSupport.setShowingError(showingError);
	}

	public JComponent getFieldComponent() {
		return this;
	}

  @Override
  public void setIcon(Icon defaultIcon) {
    super.setIcon(new MyIcon(defaultIcon));
  }

  public void setData(Object data) {
    // Data other than UNDEFINED must be a Boolean, because it is cast when it differs.
    assert data != null : "data is null, checkbox = " + this;
    undefined = data == UNDEFINED;
    // If the box was undefined, getData returns UNDEFINED, so any Boolean counts as different and
    // is applied; the selection itself only changes, and fires an event, when the new value
    // differs from the current one.
    if (data != UNDEFINED && ObjectUtils.isDifferent(getData(), data))
      setSelected((Boolean) data);
  }
  
  public Object getData() {
    return undefined ? UNDEFINED : isSelected();
  }
  
  @Override
  public void addStateChangedListener(GuiFieldListener listener) {
    listenerList.add(GuiFieldListener.class, listener);
  }
  
  @Override
  public void removeStateChangedListener(GuiFieldListener listener) {
    listenerList.remove(GuiFieldListener.class, listener);
  }
  
  /**
   * Walks the (class, listener) pairs from the end and skips other listener types that share
   * listenerList, so the most recently added GuiFieldListener is notified first.
   */
  public void fireGuiFieldStateChange() {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2)
      if (listeners[i] == GuiFieldListener.class) {
        GuiFieldListener guiFieldListener = (GuiFieldListener) listeners[ i + 1];
        guiFieldListener.stateChanged(this);
      }
  }
  
  @Override
  public EventListenerList getGuiFieldListeners() {
    return listenerList;
  }

	public void setVisible(boolean visible) {
	  boolean oldValue = isVisible();
	  super.setVisible(visible);
	  firePropertyChange("visible", oldValue, visible);
	}

  public boolean isSelectedAndEnabled() {
    return isSelected() && isEnabled();
  }

  @Override
  public void saveState(InternalUserProperties properties) {
    // The storage key is the component name, or else the i18n string; with neither, nothing is
    // saved or loaded.
    if (getStorageKey() != null)
      properties.setProperty(getStorageKey(), isSelected());
  }

  @Override
  public void loadState(InternalUserProperties properties) {
    if (getStorageKey() != null) {
      Boolean selected = properties.getBooleanProperty(getStorageKey());
      // A missing property leaves the current selection unchanged.
      if (selected != null)
        setSelected(selected);
    }
  }

  private String getStorageKey() {
    return getName() == null ? getZz_i18n() : getName();
  }


  /**
   * Ikona, ki prikaze smest za undefined stanje
   */
  private static class MyIcon implements Icon {

    private Icon icon;

    /**
     * Constructor
     */
    public MyIcon(Icon icon) {
      this.icon = icon;
    }

    /**
     * The overlay is inset 3 pixels on each side; for a 13×13 icon that gives a 7×7 gray square at
     * (x+3, y+3). The graphics color is restored afterwards.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
      icon.paintIcon(c, g, x, y);
      if (c instanceof MgCheckBox) {
        MgCheckBox checkBox = (MgCheckBox) c;
        if (checkBox.undefined) {
          Color color = g.getColor();
          g.setColor(Color.gray);
          g.fillRect(x + 3, y + 3, getIconWidth() - 6, getIconHeight() - 6);
          g.setColor(color);
        }
      }
    }

    public int getIconWidth() {
      return icon.getIconWidth();
    }

    public int getIconHeight() {
      return icon.getIconHeight();
    }
  }
}

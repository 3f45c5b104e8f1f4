/*
 * Label that follows its linked input field. setLabelFor adds a property listener so the label
 * copies the field's visibility and turns red while the field shows an error. When the label has
 * no translation key of its own, it takes its text from the field's bound property. That property
 * is translated for the data class of the surrounding AutoBindingObjectAbstractEditForm. This runs
 * in setLabelFor and again in addNotify, when the form ancestor can be found. The font is scaled
 * from the last unscaled font, and the minimum height gets 8 extra pixels.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.common.gui.widget.MgInputField;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Preprosto besedilo, ki je lahko neposredno povezano z vnosnim poljem 
 * (metoda setLabelFor(Component)).
 */
public class MgLabel extends JLabel {
  
  private int counter = 0;
  private int wrapWidth;
  private float fontSizeFactor;
  /**
   * Holds the font as given, so each change of the size factor scales from this font and scaling
   * never builds on itself.
   */
  private Font unresizedFont;
  private boolean wrapStyleWord = true;
  private static final JComponent TEMPLATE_COMPONENT = new JComboBox();
  private MyFieldPropertyChangeListener myFieldPropertyChangeListener;

  public MgLabel() {
    super();
  }

  public MgLabel(WidgetI18n i18n) {
    this(i18n.getTextDefaultValue());
    MgWidgetUtils.setWidgetI18n(this, i18n);
    MgWidgetUtils.i18nComponent(this, true); // Samo ob konstrukciji objektov 
  }

  public MgLabel(String text) {
    super(text);
  }

  public MgLabel(String text, Icon icon, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
  }

  public Dimension getMinimumSize() {
    Dimension minimumSize = super.getMinimumSize();
    // The 8 pixels are added to the height only; the width is kept.
    return new Dimension(minimumSize.width, minimumSize.height+8);
  }

  public Dimension getPreferredSize() {
    return MgWidgetUtils.max((Dimension)getMinimumSize().clone(), super.getPreferredSize());
  }
  
  public void setFont(Font font) {
    unresizedFont = font;
    font = MgWidgetUtils.resizeFont(font, fontSizeFactor);
    super.setFont(font);
  }

  public float getFontSizeFactor() {
    return fontSizeFactor;
  }

  public void setFontSizeFactor(float fontSizeFactor) {
    this.fontSizeFactor = fontSizeFactor;
    // Applies the new factor again to the stored unscaled font.
    setFont(unresizedFont);
  }

  /**
   * Vrne zz_i18n podatek pripadajočega WidgetI18n ali null, če ga ni.
   */
  public String getZz_i18n() {
    WidgetI18n widgetI18n = getWidgetI18n();
    return widgetI18n == null ? null : widgetI18n.toZZI18n();
  }

  /**
   * Nastavi WidgetI18n iz podanega zz_i18n podatka.
   */
  public void setZz_i18n(String zz_i18n) {
    setWidgetI18n(MgWidgetUtils.getWidgetI18n(zz_i18n));
  }

  private void updateZz_i18n() {
    // A key that is null, empty or starts with "XX" counts as no translation, and only then is the
    // text taken from the linked field.
    if (getZz_i18n() == null || getZz_i18n().isEmpty() || getZz_i18n().startsWith("XX")) {
      // Brez lastnega prevoda prevzame besedilo iz lastnosti povezanega polja
      Component labelFor = getLabelFor();
      if (labelFor instanceof BoundComponent) {
        BoundComponent boundComponent = (BoundComponent)labelFor;
        String boundPropertyPath = boundComponent.getBoundProperty();
        if (boundPropertyPath != null) {
          // Najdi nadrejeno komponento, iz katere se da pridobiti tip dataClass v domeni
          AutoBindingObjectAbstractEditForm autoBindingObjectAbstractEditForm = (AutoBindingObjectAbstractEditForm)
              SwingUtilities.getAncestorOfClass(AutoBindingObjectAbstractEditForm.class, this);

          // Before the label sits inside such a form, the ancestor is null and the text stays
          // unchanged; addNotify tries again once the label is attached.
          if (autoBindingObjectAbstractEditForm != null) {
            // Example: a field bound to a property path gets the translation of that path for the
            // form's data class, followed by ":".
            setText(I18n.i18n(autoBindingObjectAbstractEditForm.getDataClass(), boundPropertyPath) + ":");
          }
        }
      }
    }
  }

  public void setWidgetI18n(WidgetI18n widgetI18n) {
    MgWidgetUtils.setWidgetI18n(this, widgetI18n);
    MgWidgetUtils.i18nComponent(this);
  }

  public WidgetI18n getWidgetI18n() {
    return MgWidgetUtils.getWidgetI18n(this);
  }

  public void addNotify() {
    super.addNotify();
    updateZz_i18n();
    // The bound-property text is set first, and then the widget's own translation is applied.
    MgWidgetUtils.i18nComponent(this);
  }

  public int getWrapWidth() {
    return wrapWidth;
  }

  public boolean isWrapStyleWord() {
    return wrapStyleWord;
  }

  public void setWrapStyleWord(boolean wrapStyleWord) {
    this.wrapStyleWord = wrapStyleWord;
  }

  public void setWrapWidth(int wrapWidth) {
    this.wrapWidth = wrapWidth;
  }

  public void setLabelFor(Component component) {
    
    // Odstrani poslušalca s prejšnjega povezanega polja
    if (getLabelFor() != null && myFieldPropertyChangeListener != null) {
      getLabelFor().removePropertyChangeListener(myFieldPropertyChangeListener);
    }

    super.setLabelFor(component);
    
    // Poslušaj spremembe zahtevanosti, prikaza napake in vidnosti polja
    if (myFieldPropertyChangeListener == null) {
      myFieldPropertyChangeListener = new MyFieldPropertyChangeListener();
    }
    // The component must not be null; the superclass has already stored it, and this call would
    // throw.
    component.addPropertyChangeListener(myFieldPropertyChangeListener);
    // Copies the field's required state and visibility right away. The error colour changes only
    // when a "showingError" event arrives.
    myFieldPropertyChangeListener.updateAll();
    
    if (component instanceof JComponent) {
      JComponent jComponent = (JComponent)component;
      MgWidgetUtils.addLabel(jComponent, this);
    }

    updateZz_i18n();
  }

  private class MyFieldPropertyChangeListener implements PropertyChangeListener {

    public void propertyChange(PropertyChangeEvent evt) {
      if ("required".equals(evt.getPropertyName())) {
        updateRequiredFlag();
      } else if ("showingError".equals(evt.getPropertyName())) {
        updateShowingError();
      } else if ("visible".equals(evt.getPropertyName())) {
        updateVisibility();
      }
    }

    public void updateAll() {
      updateRequiredFlag();
      updateVisibility();
    }

    private void updateRequiredFlag() {
      setText(MgLabel.this.getText());
    }

    private void updateVisibility() {
      setVisible(MgLabel.this.getLabelFor().isVisible());
    }

    private void updateShowingError() {
      // The cast expects every field that fires "showingError" to be an MgInputField.
      setForeground(((MgInputField)MgLabel.this.getLabelFor()).isShowingError() ? Color.RED : Color.BLACK);
    }
  }
}

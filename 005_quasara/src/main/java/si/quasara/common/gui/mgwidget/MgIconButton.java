package si.quasara.common.gui.mgwidget;

import javax.swing.Icon;

import si.quasara.blagajna.user.data.Privilege;

/**
 * Gumb z ikono brez zapolnjene površine, z zaobljeno obrobo ob prehodu miške.
 * Ikona lahko utripa med privzeto in utripajočo ikono.
 *
 */
public class MgIconButton extends MgButton {

  private boolean flashing;
  private Icon defaultIcon;
  private Icon flashingIcon;

  public MgIconButton() {
    this(null);
  }

  public MgIconButton(Privilege privilege) {
    super(privilege);
    setContentAreaFilled(false);
    setFocusPainted(false);

    // All icon buttons share one border instance.
    setBorder(RoundedRolloverBorder.INSTANCE);
  }

  public boolean isFlashing() {
    return flashing;
  }

  public void setFlashing(boolean flashing) {
    this.flashing = flashing;
    // super.setIcon keeps the default icon from being overwritten by the flashing one; set the
    // flashing icon first, or no icon is shown.
    super.setIcon(flashing ? flashingIcon : defaultIcon);
  }

  @Override
  public void setIcon(Icon icon) {
    super.setIcon(icon);
    // Every outside call sets the icon to return to when flashing stops.
    this.defaultIcon = icon;
  }

  public void setFlashingIcon(Icon imageIcon) {
    this.flashingIcon = imageIcon;
  }

}

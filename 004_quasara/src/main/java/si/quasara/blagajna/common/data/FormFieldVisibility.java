/*
 * Stores one visible flag for each combination of organization unit id, form and field, which are
 * held together in an embedded FormFieldVisibilityId. The getters read the key parts back from
 * that id, and only the flag can change after construction.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Basic;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "form_field_visibility")
public class FormFieldVisibility {

  @EmbeddedId
  private FormFieldVisibilityId id;

  @Basic
  private boolean visible;

  /**
   * For JPA only. The id is null here, so the key getters fail until Hibernate fills it.
   */
  protected FormFieldVisibility() {
  }

  public FormFieldVisibility(Long organizationUnitId, String form, String field, boolean visible) {
    this.id = new FormFieldVisibilityId(organizationUnitId,form,field);
    this.visible = visible;
  }

  public Long getOrganizationUnitId() {
    return id.getOrganizationUnitId();
  }

  public String getForm() {
    return id.getForm();
  }

  public String getField() {
    return id.getField();
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
}

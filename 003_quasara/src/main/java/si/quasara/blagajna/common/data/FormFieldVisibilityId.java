/*
 * Composite embeddable key with three parts. Equality and hashing use all three, so the key works
 * in maps and as a JPA identifier.
 */
package si.quasara.blagajna.common.data;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a form field's visibility: organization unit, form and field.
 */
@Embeddable
public class FormFieldVisibilityId implements Serializable {

  /**
   * The column name is set explicitly to organization_unit_id.
   */
  @Column(name = "organization_unit_id", nullable = false)
  private Long organizationUnitId;

  @Column(nullable = false)
  private String form;

  @Column(nullable = false)
  private String field;

  /**
   * The protected no-argument constructor is for JPA.
   */
  protected FormFieldVisibilityId() {
  }

  public FormFieldVisibilityId(Long organizationUnitId, String form, String field) {
    this.organizationUnitId = organizationUnitId;
    this.form = form;
    this.field = field;
  }

  public Long getOrganizationUnitId() {
    return organizationUnitId;
  }

  public String getForm() {
    return form;
  }

  public String getField() {
    return field;
  }

  /**
   * Compares all three parts with Objects.equals, so null parts are equal only to null. instanceof
   * also lets a subclass instance be equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FormFieldVisibilityId)) return false;
    FormFieldVisibilityId that = (FormFieldVisibilityId) o;
    return Objects.equals(organizationUnitId, that.organizationUnitId) && Objects.equals(form, that.form)
        && Objects.equals(field, that.field);
  }

  /**
   * Hashes the same three parts that equals compares, which keeps the two consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(organizationUnitId, form, field);
  }
}

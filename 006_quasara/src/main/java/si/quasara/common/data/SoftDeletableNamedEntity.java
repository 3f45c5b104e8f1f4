/*
 * Adds a persisted boolean deleted flag, exposed through SoftDeletable, to the fields inherited
 * from NamedEntity; as a MappedSuperclass its column lands in each subclass table. The
 * constructors only forward the name arguments.
 */
package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class SoftDeletableNamedEntity extends NamedEntity implements SoftDeletable {

  @Basic
  private boolean deleted;

  public SoftDeletableNamedEntity() {
  }

  public SoftDeletableNamedEntity(boolean isNameMandatory) {
    super(isNameMandatory);
  }

  public SoftDeletableNamedEntity(String name) {
    super(name);
  }

  public SoftDeletableNamedEntity(String name, boolean isNameMandatory) {
    super(name, isNameMandatory);
  }

  @Override
  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

}

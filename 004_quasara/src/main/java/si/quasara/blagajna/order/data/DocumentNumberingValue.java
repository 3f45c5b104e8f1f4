/*
 * Persistent entity keyed by a name string that stores a long next value, with only a protected
 * no-argument constructor for Hibernate to use.
 */
package si.quasara.blagajna.order.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class DocumentNumberingValue {

  @Id
  private String name;

  @Basic
  private long nextValue;

  /**
   * Hibernate
   */
  @SuppressWarnings("UnusedDeclaration")
  protected DocumentNumberingValue() {

  }
}

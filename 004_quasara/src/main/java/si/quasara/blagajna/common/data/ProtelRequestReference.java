/*
 * JPA entity persisting a request reference: a required transaction number, optional reservation
 * data (reservation number, room, guest names, company) and an optional cancellation transaction
 * number. The id comes from the generator named mggenerator, and every other member is a plain
 * field accessor.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class ProtelRequestReference
      extends si.quasara.common.data.Entity
{
  @Id @GeneratedValue(generator = "mggenerator")
  private Long id;

  /**
   * Declared non-optional, so it must be set before the entity is persisted.
   */
  @Basic(optional = false)
  private Integer transactionNumber;

  @Basic
  private Integer resNo;

  @Basic
  private String room;

  @Basic
  private String firstName;

  @Basic
  private String lastName;

  @Basic
  private String companyName;

  /**
   * Stays null until setCancellationTransactionNumber is called.
   */
  @Basic
  private Integer cancellationTransactionNumber;


  /**
   * No-argument constructor for JPA; leaves every field null.
   */
  public ProtelRequestReference() {
  }

  /**
   * Leaves the reservation and cancellation fields null until they are set.
   */
  public ProtelRequestReference(Integer transactionNumber) {
    this.transactionNumber = transactionNumber;
  }

  /**
   * Sets all five reservation fields at once, overwriting earlier values even with nulls; the
   * transaction numbers stay untouched.
   */
  public void setReservation(Integer resNo, String room, String firstName, String lastName, String companyName) {
    this.resNo = resNo;
    this.room = room;
    this.firstName = firstName;
    this.lastName = lastName;
    this.companyName = companyName;
  }

  public Integer getTransactionNumber() {
    return transactionNumber;
  }

  public void setTransactionNumber(Integer transactionNumber) {
    this.transactionNumber = transactionNumber;
  }

  public Integer getResNo() {
    return resNo;
  }

  public void setResNo(Integer resNo) {
    this.resNo = resNo;
  }

  public String getRoom() {
    return room;
  }

  public void setRoom(String room) {
    this.room = room;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getCompanyName() {
    return companyName;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public Integer getCancellationTransactionNumber() {
    return cancellationTransactionNumber;
  }

  public void setCancellationTransactionNumber(Integer cancellationTransactionNumber) {
    this.cancellationTransactionNumber = cancellationTransactionNumber;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}

/*
 * Persists a rate between two currencies for a date-time interval as a row of exchange_rate. Both
 * currencies go through CurrencyUserType into three-character columns. The rate keeps eight
 * decimal places within nineteen digits. The four-argument constructor sets every field except the
 * id through the setters, and the id is left to the generator named mggenerator.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

import si.quasara.common.data.DateTimeInterval;

@Entity
@Table(name = "exchange_rate")
public class ExchangeRate extends si.quasara.common.data.Entity {

  /**
   * The id is a Long in Java, but its column is declared int4, so generated values must fit a
   * 32-bit integer column.
   */
  @Id
  @GeneratedValue(generator = "mggenerator")
  @Column(columnDefinition = "int4")
  private Long id;

  @Column(scale = 8, precision = 19, nullable = false)
  private BigDecimal rate;

  /**
   * Stored in the columns of the embedded DateTimeInterval. Unlike the rate and the currencies, it
   * has no nullable constraint here.
   */
  @Embedded
  private DateTimeInterval dateInterval;

  @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
  @Column(length = 3, nullable = false)
  private Currency fromCurrency;

  @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
  @Column(length = 3, nullable = false)
  private Currency toCurrency;

  /**
   * No-argument constructor for JPA. All fields stay null until they are set.
   */
  public ExchangeRate() {
  }

  public ExchangeRate(BigDecimal rate, DateTimeInterval dateInterval, Currency fromCurrency, Currency toCurrency) {
    setRate(rate);
    setDateInterval(dateInterval);
    setFromCurrency(fromCurrency);
    setToCurrency(toCurrency);
  }

  public BigDecimal getRate() {
    return rate;
  }

  public void setRate(BigDecimal rate) {
    this.rate = rate;
  }

  public DateTimeInterval getDateInterval() {
    return dateInterval;
  }

  public void setDateInterval(DateTimeInterval dateInterval) {
    this.dateInterval = dateInterval;
  }

  public Currency getFromCurrency() {
    return fromCurrency;
  }

  public void setFromCurrency(Currency fromCurrency) {
    this.fromCurrency = fromCurrency;
  }

  public Currency getToCurrency() {
    return toCurrency;
  }

  public void setToCurrency(Currency toCurrency) {
    this.toCurrency = toCurrency;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}

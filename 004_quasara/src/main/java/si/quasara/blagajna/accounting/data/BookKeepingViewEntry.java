package si.quasara.blagajna.accounting.data;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * A bookkeeping entry as the view bookkeeping_view_entries shows it: a document line (order line or
 * bank statement line) booked to an account.
 */
@Entity
@Immutable
@Table(name="bookkeeping_view_entries")
public class BookKeepingViewEntry {

	@Id
	private Long id;

	@ManyToOne
	private BookKeepingAccount bookKeepingAccount;
}

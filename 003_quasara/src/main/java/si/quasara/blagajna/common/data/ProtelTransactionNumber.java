package si.quasara.blagajna.common.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * Never saved: its id generator hands out the transaction numbers sent to the hotel system, from a
 * sequence of their own.
 */
@Entity
public class ProtelTransactionNumber extends si.quasara.common.data.Entity {

	@Id
	@GeneratedValue(generator = "proteltransactionnumbergenerator")
	@GenericGenerator(name = "proteltransactionnumbergenerator", strategy = "sequence",
			parameters = @Parameter(name = "sequence", value = "protel_transaction_number_seq"))
	private Long id;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}
}

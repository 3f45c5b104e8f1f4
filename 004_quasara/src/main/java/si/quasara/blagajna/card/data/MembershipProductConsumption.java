package si.quasara.blagajna.card.data;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import si.quasara.blagajna.order.data.OrderLine;

/**
 * One use of a membership: the order line that sold the membership, recorded each time the member
 * comes in. The consumptions of a line are counted against its membership rules.
 */
@Entity
public class MembershipProductConsumption extends si.quasara.common.data.Entity {

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private OrderLine orderLine;

    protected MembershipProductConsumption() {
    }

    public MembershipProductConsumption(OrderLine orderLine) {
        this.orderLine = orderLine;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}

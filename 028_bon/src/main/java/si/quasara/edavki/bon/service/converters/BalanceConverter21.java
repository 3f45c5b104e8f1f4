/*
 * Converts the Balance21 response, which carries both the plain and the 21 amounts, into a
 * Balance; only this direction is implemented.
 */
package si.quasara.edavki.bon.service.converters;

import java.math.BigDecimal;

import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse21;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class BalanceConverter21 implements Converter<Balance, VoucherBalanceResponse21> {

    @Override
    public VoucherBalanceResponse21 toDto(Balance dataClass) {
        throw new NotImplementedException();
    }

    @Override
    public Balance fromDto(VoucherBalanceResponse21 dto) {
        // Arguments follow the order available, available 21, emso, total, total 21. Swapping two
        // positions would still compile but would mix up the amounts.
        return new Balance(
                BigDecimal.valueOf(dto.getAvailableAmount()),
                BigDecimal.valueOf(dto.getAvailableAmount21()),
                dto.getEmso(),
                BigDecimal.valueOf(dto.getTotalValue()),
                BigDecimal.valueOf(dto.getTotalValue21())
        );
    }
}

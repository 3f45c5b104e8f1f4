/*
 * Converts a voucher balance response into a Balance; the reverse direction throws
 * NotImplementedException.
 */
package si.quasara.edavki.bon.service.converters;

import java.math.BigDecimal;

import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.service.dto.VoucherBalanceResponse;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class BalanceConverter implements Converter<Balance, VoucherBalanceResponse> {

    @Override
    public VoucherBalanceResponse toDto(Balance dataClass) {
        throw new NotImplementedException();
    }

    /**
     * Only response-to-data conversion is supported. The second and fifth arguments are zero.
     * Amounts pass through doubleValue before BigDecimal.valueOf.
     */
    @Override
    public Balance fromDto(VoucherBalanceResponse dto) {
        // The zeros fill the same argument positions that BalanceConverter21 fills with its 21
        // amounts. Both amounts are dereferenced, so a null amount in the response throws
        // NullPointerException.
        return new Balance(
                BigDecimal.valueOf(dto.getAvailableAmount().doubleValue()),
                BigDecimal.ZERO,
                dto.getEmso(),
                BigDecimal.valueOf(dto.getTotalValue().doubleValue()),
                BigDecimal.ZERO
        );
    }
}

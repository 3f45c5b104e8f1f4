package si.quasara.blagajna.order.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The payment reference that the received invoice form guesses from the vendor's last invoice when
 * the vendor's next invoice number is typed.
 */
public class PaymentReferenceTest {

    @Test
    public void aReferenceWithoutCheckDigitTakesTheNewInvoiceNumberUnchanged() {
        assertEquals(new PaymentReference("", "2023-16"), new PaymentReference("", "2023-15").tryGuessNew("2023-15", "2023-16"));
        assertEquals(new PaymentReference("05", "1236-16"), new PaymentReference("05", "1235-15").tryGuessNew("15", "16"));
    }
}

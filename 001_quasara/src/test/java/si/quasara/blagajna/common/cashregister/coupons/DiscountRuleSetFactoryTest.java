package si.quasara.blagajna.common.cashregister.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.data.DayOfWeek;

/**
 * The coupon rule set that the default party's VAT number (typed at the first visit to the
 * manager menu) chooses, and the coupon value it gives a receipt.
 */
public class DiscountRuleSetFactoryTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_coupons_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void reservoirDogsGetTheirOwnRuleSet() {
        Party.defaultParty().setVatNumber("SI21561826");
        AbstractDiscountRuleSet ruleSet = (AbstractDiscountRuleSet) DiscountRuleSetFactory.getRuleSet();
        Money total = new Money("37.50");
        // 11 % over 30,00 (the default rule set gives 12 %), redeemed on Mondays to Wednesdays
        assertEquals(new Money("4.13"), DiscountCouponImpl.calculateDiscountAmount(total, ruleSet.calculateDiscount(total)));
        assertEquals(Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY), ruleSet.getRedeemValidDayOfWeekList());
    }

    @Test
    public void aMistypedCouponCodeIsNotFound() {
        Session session = Globals.getInstance().getSession();
        ProgramDatabase.addCatalogProduct(session, "Popust na vrednostni bon", "0.00");
        try {
            new DiscountProvider().redeemDiscount("12a4", session, new Money("10.00"));
            fail();
        } catch (UserException e) {
            assertEquals("Bona ni moč najti v bazi. Koriščenje ni mogoče.", e.getLocalizedMessage());
        }
    }
}

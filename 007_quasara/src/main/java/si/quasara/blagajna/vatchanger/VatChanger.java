package si.quasara.blagajna.vatchanger;

import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JComponent;

import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.data.DateTimeInterval;

/**
 * All classes that actually change VAT should implement this interface.
 * 
 *
 */
public interface VatChanger {
    
    /**
     * @return true if a change is needed
     * **/
    public boolean isChangeNeeded();
    
    /**
     * Shows a dialog and performs preliminary actions if necessary.
     * 
     * **/
    public void showDialogAndPerformPreliminaryActionsIfNecessary(final JComponent parent);
    
    /**
     * VatChangeManager calls this only after isChangeNeeded returned true and the user answered
     * OK. It is handed to LongRunningTaskUtils.runTask rather than called directly.
     */
    public void applyChange();
    
    /**
     * This method can be used in POS to specify the tax for the lowest tax group as specified under date.
     *
     * @param date on which it applied
     * @return tax as a big decimal
     */
    public BigDecimal getLoVatPercentage(Date date);
    
    /**
     * This method can be used in POS to specify the tax for the highest tax group as specified under date.
     *
     * @param date on which it applied
     * @return tax as a big decimal
     */
    public BigDecimal getHiVatPercentage(Date date);
    
    /**
     * This method can be used in POS to specify the tax for the special low tax group as specified under date.
     *
     * @param date on which it applied
     * @return tax as a big decimal
     */
    public BigDecimal getSpecialLoVatPercentage(Date date);
    
    /**
     * Text to display in dialog asking if changer should be run now
     */
    public String getChangeDialogMessage();
    
    /**
     * VatChangeManager returns this value unchanged from its own forcePosToShowAllOpenOrders.
     * Every implementation, including the dummy one, must give an answer.
     */
    public boolean forcePosToShowAllOpenOrders();
    
    /**
     * Hides old tax types if necessary.
     */
    public void hideOldTaxTypesIfNecessary();
    
    /**
     * Validates the date interval chosen for statistics against the VAT changes.
     */
    public void validateDateIntervalForStatisticsConsistency(final DateTimeInterval dateTimeInterval);
    
    /**
     *
     * @return true if a change will happen in the future
     */
    public boolean hasForthcomingChange();
    
    /**
     * @return returns tax substitution for a date
     */
    public OrderLine.TaxTypeSubstitute getTaxSubstitutions(final Date forDate);
}

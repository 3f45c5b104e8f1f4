package si.quasara.common.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates widths for elements sharing an available width.
 *
 * If the total preferred width fits into the available width, every element
 * keeps its preferred width. Otherwise elements not wider than the average
 * width per entry keep their preferred width, and the wider elements share the
 * remaining space in proportion to their preferred widths.
 */
public class UniversalWidthLayoutManager {

    /**
     * Live list that callers fill directly. It must contain every entry, including the one passed
     * to getWidth.
     */
    private List<Integer> preferredWidths = new ArrayList<>();
    private int availableWidth;
    private int availableWidthPerEntry;
    private int totalPreferredWidth;
    private int numberOfBigEntries;
    private int totalPreferredWidthOfBigEntries;
    private int availableWidthForBigEntries;
    private int totalPreferredWidthOfSmallEntries;

    public List<Integer> getPreferredWidths() {
        return this.preferredWidths;
    }

    public int getAvailableWidth() {
        return this.availableWidth;
    }

    public void setAvailableWidth(int availableWidth) {
        this.availableWidth = availableWidth;
    }

    /**
     *
     * @param preferredWidth
     * @param canShrink
     * @param canGrow
     * @param wantGrow : if canGrow is false, specifying wantGrow throws an
     * IllegalArgumentException.
     *
     * @return the preferred width. If the available width is not sufficient to
     * display all elements, the calculated width of a wide element will be
     * smaller. If both canShrink and canGrow are false, the preferred width is
     * returned unchanged.
     */
    public int getWidth(int preferredWidth, boolean canShrink, boolean canGrow, boolean wantGrow) {
        if (!canGrow && wantGrow) throw new IllegalArgumentException("if canGrow is false, wnatGrow should be false also!");
        
        // Fixed entries return before any calculation. Their preferred widths still count toward
        // the totals.
        if (!canShrink && !canGrow) return preferredWidth;
        
        // Recomputed on every call because the list and the available width may change between
        // calls.
        recalculateFields();
        
        if (this.totalPreferredWidth <= this.availableWidth) return preferredWidth;
        
        if (preferredWidth <= this.availableWidthPerEntry) return preferredWidth;
        
        // Wide entries get the per-entry share plus a part of the leftover proportional to their
        // width. Example: available 300, widths 50, 200, 250 gives per-entry 100 and leftover
        // 300-50-2*100=50. So 200 gets 100+22=122 and 250 gets 100+27=127. Truncation can leave a
        // few pixels unused.
        float factor = preferredWidth / ((float) this.totalPreferredWidthOfBigEntries);
        return this.availableWidthPerEntry + ((int) (factor * (this.availableWidthForBigEntries
                - this.numberOfBigEntries * this.availableWidthPerEntry)));
                
    }
    
    private void recalculateFields() {
        // An empty list divides by zero and throws ArithmeticException.
        this.availableWidthPerEntry = this.availableWidth / this.preferredWidths.size();
        totalPreferredWidthOfSmallEntries = 0;
        totalPreferredWidthOfBigEntries = 0;
        numberOfBigEntries = 0;
        for (int entryWidth : preferredWidths) {
            if (entryWidth > this.availableWidthPerEntry) {
                totalPreferredWidthOfBigEntries += entryWidth;
                numberOfBigEntries++;
            } else {
                totalPreferredWidthOfSmallEntries += entryWidth;
            }
        }
        totalPreferredWidth = totalPreferredWidthOfSmallEntries + totalPreferredWidthOfBigEntries;
        this.availableWidthForBigEntries = availableWidth - totalPreferredWidthOfSmallEntries;
    }
}

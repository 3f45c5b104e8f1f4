package si.quasara.blagajna.inventory.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.common.util.ReflectionUtils;

/**
 * Merges report lines of purchases, sales and discounts that share an order and type.
 */
public class TradeReportLinesMerger {

    public static List<TradeReportLine> mergeByDocuments(List<TradeReportLine> reportLines) {
        return merge(reportLines, "orderId", "type");
    }

    /**
     * The first line seen for a key keeps the merged total, and that input line is modified.
     * Result order follows the HashMap and is not the input order.
     */
    private static List<TradeReportLine> merge(List<TradeReportLine> reportLines, String... fields) {
        Map<TradeReportLine, TradeReportLine> mergedMap = new HashMap<>();
        for (TradeReportLine line : reportLines) {
            // POS_SALE and the other types are keyed by themselves, so lines equal in every field
            // collapse into one.
            if (!line.getType().equals(TradeReportLineType.PURCHASE)
                    && !line.getType().equals(TradeReportLineType.SALE) && !line.getType().equals(TradeReportLineType.DISCOUNT)) {
                mergedMap.put(line, line);
                continue;
            }
            // A separate key object keeps the map key unchanged while addToChangeAmount mutates
            // the stored line.
            TradeReportLine key = new TradeReportLine();
            for (String field : fields) {
                ReflectionUtils.setFieldValue(key, field, ReflectionUtils.getValueFromGetter(line, field));
            }
            if (mergedMap.containsKey(key)) {
                mergedMap.get(key).addToChangeAmount(line.getChangeAmount());
            } else {
                mergedMap.put(key, line);
            }
        }
        return new ArrayList<>(mergedMap.values());
    }
}

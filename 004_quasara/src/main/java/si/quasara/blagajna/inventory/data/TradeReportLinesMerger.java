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
     * Lines that are not merged come first, in input order; merged lines follow in HashMap order.
     */
    private static List<TradeReportLine> merge(List<TradeReportLine> reportLines, String... fields) {
        Map<TradeReportLine, TradeReportLine> mergedMap = new HashMap<>();
        List<TradeReportLine> result = new ArrayList<>();
        for (TradeReportLine line : reportLines) {
            // POS_SALE and the other types are not merged, so every such line is kept on its own,
            // even when lines are equal in every field.
            if (!line.getType().equals(TradeReportLineType.PURCHASE)
                    && !line.getType().equals(TradeReportLineType.SALE) && !line.getType().equals(TradeReportLineType.DISCOUNT)) {
                result.add(line);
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
        result.addAll(mergedMap.values());
        return result;
    }
}

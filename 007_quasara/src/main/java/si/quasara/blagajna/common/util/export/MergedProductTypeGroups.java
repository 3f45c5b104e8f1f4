/*
 * Sums amounts per konto within each cost center, so repeated konto and cost-center pairs collapse
 * into one total. add accumulates into a two-level map, and getRows flattens it into Row objects,
 * one per distinct pair.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergedProductTypeGroups {

  /**
   * The outer key is the cost center and the inner key is the konto. For example,
   * add("K1","C1",10) followed by add("K1","C1",5) leaves 15 under C1/K1.
   */
  Map<String, Map<String, BigDecimal>> data = new HashMap<String, Map<String, BigDecimal>>();

  public void add(String konto, String costCenter, BigDecimal amount) {
    if (data.containsKey(costCenter)) {
      Map<String, BigDecimal> costCenterData = data.get(costCenter);
      if (costCenterData.containsKey(konto)) {
        BigDecimal newAmount = costCenterData.get(konto).add(amount);
        costCenterData.put(konto, newAmount);
      } else {
        costCenterData.put(konto, amount);
      }
    } else {
      Map<String, BigDecimal> newCostCenterData = new HashMap<String, BigDecimal>();
      newCostCenterData.put(konto, amount);
      data.put(costCenter, newCostCenterData);
    }
  }

  public List<Row> getRows() {
    List<Row> rows = new ArrayList<Row>();
    // Row order follows HashMap iteration, so it is unspecified and may differ between runs.
    for (String costCenter : data.keySet()) {
      Map<String, BigDecimal> kontoData = data.get(costCenter);
      for (String konto : kontoData.keySet()) {
        BigDecimal amount = kontoData.get(konto);
        rows.add(new Row(konto, costCenter, amount));
      }
    }
    return rows;
  }

  /**
   * This is a non-static inner class, so rows belong to an enclosing instance; its fields are set
   * only by the constructor.
   */
  public class Row {

    private String konto;
    private String costCenter;
    private BigDecimal amount;

    public Row(String konto, String costCenter, BigDecimal amount) {
      this.konto = konto;
      this.costCenter = costCenter;
      this.amount = amount;
    }

    public String getKonto() {
      return konto;
    }

    public String getCostCenter() {
      return costCenter;
    }

    public BigDecimal getAmount() {
      return amount;
    }

  }

}

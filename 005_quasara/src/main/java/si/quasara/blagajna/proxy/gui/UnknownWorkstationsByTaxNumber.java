/*
 * Groups workstation records that share one tax number and holds the party found for that number.
 * Records are added one at a time, and the getters derive the text shown in table columns: a
 * comma-joined list of names, the distinct workstation types, and the record count.
 */
package si.quasara.blagajna.proxy.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.advantik.proxy.data.WorkstationData;
import si.quasara.advantik.proxy.data.WorkstationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.GroupedData;
import si.quasara.common.util.StringUtils;

public class UnknownWorkstationsByTaxNumber implements GroupedData<WorkstationData> {
  private String taxNumber;

  private Party parentOrganization;

  private List<WorkstationData> list;

  public UnknownWorkstationsByTaxNumber(Party party) {
    this.list = new ArrayList<>();
    this.parentOrganization = party;
  }

  @Override
  public void add(WorkstationData data) {
    // The first record added fixes the group's tax number. The assert compares every later record
    // against it, but only when assertions are enabled.
    if (taxNumber == null) { taxNumber = data.getTaxNumber(); }
    assert taxNumber.equals(data.getTaxNumber());
    list.add(data);
  }

  public List<WorkstationData> getWorkstations() {
    return Collections.unmodifiableList(list);
  }

  public String getTaxNumber() {
    return taxNumber;
  }

  public String getSummary() {
    return StringUtils.build(list, ",", ",", "name");
  }

  public String getTypes() {
    // A HashSet keeps each type once, so three records of the same type give one entry, and the
    // order of the joined text is not fixed.
    Set<WorkstationType> workstationTypes = new HashSet<>();
    for(WorkstationData workstationData : list) {
      workstationTypes.add(workstationData.getType());
    }
    return StringUtils.build(workstationTypes, ",", ",");
  }

  public int getCount() {
    return list.size();
  }

  public Party getParentOrganization() {
    return parentOrganization;
  }
}

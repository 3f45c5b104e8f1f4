/*
 * Edits a workstation rule with a multi-select list of all workstations. Each updateForm reloads
 * the options from WorkstationDAO through the component's session and then marks the rule's
 * workstations. updateData and isModified both turn the current selection into a set, which is
 * stored in the rule or compared with the rule's own set.
 */
package si.quasara.blagajna.rule.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.rule.data.WorkstationRule;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;

public class WorkstationRuleSubForm extends ObjectAbstractEditForm<WorkstationRule> {

	private JSelectListField workstationsSelectListField;
	private JPanel mainPanel;

	public WorkstationRuleSubForm() {
		super(I18n.i18n("WorkstationRuleRuleSubForm.Title", "WorkstationRule rule"), false);
		$$$setupUI$$$();
		// The renderer casts every option to Workstation and shows it by name, so only Workstation
		// objects may be placed in this list.
		workstationsSelectListField.setRenderer(new TextRenderer() {
			@Override
			public String render(Object obj) {
				return ((Workstation) obj).getName();
			}
		});
		add(mainPanel);
	}

	@Override
	protected void updateForm(boolean isClone) {
		Session session = MgWidgetUtils.getSession(this);
		// Options are reloaded from the database on every update, before selection, so the rule's
		// workstations can be marked among them.
		workstationsSelectListField.setOptions(WorkstationDAO.getInstance(session).findAll());
		if (data != null) {
			workstationsSelectListField.setSelectedOptions(data.getWorkstations());
		}
	}

	@Override
	protected void updateData() {
		// Copying into a HashSet drops duplicates and order, so the rule always receives a set.
		// For example, two selected workstations give a set of two.
		Set<Workstation> selectedWorkstations =
				new HashSet<Workstation>(workstationsSelectListField.getSelectedOptions());
		if (data == null) {
			data = new WorkstationRule(selectedWorkstations);
		} else {
			data.setWorkstations(selectedWorkstations);
		}
	}

	@Override
	public boolean isModified() {
		Set<Workstation> selectedWorkstations =
				new HashSet<Workstation>(workstationsSelectListField.getSelectedOptions());
		if (data == null) {
			// Without a rule, any non-empty selection counts as a change.
			return !selectedWorkstations.isEmpty();
		} else {
			return ObjectUtils.isDifferent(selectedWorkstations, data.getWorkstations());
		}
	}

	// GUI designer generated layout
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// One row and two columns, with the label in column 0 and the list field in column 1.
		mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		workstationsSelectListField = new JSelectListField();
		mainPanel.add(workstationsSelectListField,
				new GridConstraints(0, 1, 1, 1, 0, 3, 5, 5, null, null, null, 0, false));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Workstations:");
		mgLabel1.setZz_i18n("Catalog.Price.WorkstationRuleSubForm.WorkstationLabel");
		mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}

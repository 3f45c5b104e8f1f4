/*
 * Builds the fixed CRM menu of the main window, whose items are all created once in the
 * constructor with no runtime conditions. Most items are OpenInternalFrameMenuItem instances that
 * each open one CRM form class. Separators split the menu into groups: case and task lists, type
 * and stage lists, repair items, the call center dashboard, and the workload report. The call
 * center entry is the only item with its own listener. Instead of creating a frame, it raises the
 * form returned by CallCenterForm.getInstance().
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.KeyStroke;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.crm.CaseStagesForm;
import si.quasara.blagajna.crm.CaseTypesForm;
import si.quasara.blagajna.crm.CasesForm;
import si.quasara.blagajna.crm.CommunicationsForm;
import si.quasara.blagajna.crm.MyOpenCasesForm;
import si.quasara.blagajna.crm.MyOpenTasksForm;
import si.quasara.blagajna.crm.OpenCasesForm;
import si.quasara.blagajna.crm.OpenTasksForm;
import si.quasara.blagajna.crm.RepairItemsForm;
import si.quasara.blagajna.crm.TaskTypesForm;
import si.quasara.blagajna.crm.TasksForm;
import si.quasara.blagajna.crm.report.EmployeeWorkLoadReportForm;
import si.quasara.blagajna.voip.CallCenterForm;
import si.quasara.common.gui.mgwidget.MgMenu;
import si.quasara.common.gui.mgwidget.MgMenuItem;

/**
 * Extends MgMenu rather than MgAdaptiveMenu, unlike the bookkeeping, finance and help menus.
 */
class CRMMenu extends MgMenu {

	public CRMMenu() {
		super(I18n.widgetI18n("MenuBar.CRM", "CRM"));

		// Each CRM form item passes null in the privilege-like third position and false as the
		// fourth argument. These arguments match what the finance menu passes as a privilege, but
		// this code does not show their effect.
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.Cases", "Cases"),
				CasesForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.OpenCases", "Open cases"),
				OpenCasesForm.class,
				null,
				false
		));
		// Only this item gets a key stroke. Its text comes from I18n, with "control alt M" as the
		// default. KeyStroke.getKeyStroke(String) returns null if the translated text cannot be
		// parsed.
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.MyOpenCases", "My open cases"),
				MyOpenCasesForm.class,
				null,
				false,
				KeyStroke.getKeyStroke(I18n.i18n("MenuBar.Lovs.Crm.MyOpenCases.KeyStroke", "control alt M"))
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.Communications", "Communications"),
				CommunicationsForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.Tasks", "Tasks"),
				TasksForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.OpenTasks", "Open tasks"),
				OpenTasksForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.MyOpenTasks", "My open tasks"),
				MyOpenTasksForm.class,
				null,
				false
		));

		// The first separator ends the group of case, communication and task lists. The next group
		// holds the lookup forms for case types, case stages and task types.
		addSeparator();

		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.CaseTypes", "Case types"),
				CaseTypesForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.SupportCaseStages", "Case stages"),
				CaseStagesForm.class,
				null,
				false
		));
		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.TaskTypes", "Task types"),
				TaskTypesForm.class,
				null,
				false
		));

		addSeparator();

		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.RepairItems", "Repair items"),
				RepairItemsForm.class,
				null,
				false
		));

		addSeparator();

		// Plain MgMenuItem, because this entry brings an existing form forward instead of opening
		// a new internal frame.
		MgMenuItem menuItem = new MgMenuItem(I18n.widgetI18n("MenuBar.CRM.ShowCallCenterDashboard", "Show call center dashboard"));
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The form is fetched on every click rather than when the menu is built, so
				// construction of the menu does not depend on CallCenterForm.
				CallCenterForm.getInstance().toFront();
			}
		});
		add(menuItem);

		addSeparator();

		add(new OpenInternalFrameMenuItem(
				I18n.widgetI18n("MenuBar.CRM.EmployeeWorkLoadReport", "Pregled dela"),
				EmployeeWorkLoadReportForm.class,
				null,
				false
		));
	}
}

/*
 * A modal dialog that lists table-level print options, then row-level ones, in a vertical select
 * field. OK runs the selected option. Any button closes the dialog.
 */
package si.quasara.blagajna.common.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.util.StringUtils;

public class PrintDialog extends MgDialog {

	private JPanel mainPanel;
	private JSelectField printOptionSelectField;
	private MgLabel printLabel;
	private OkCancelPanel okCancelPanel;

	public PrintDialog(AbstractPrintExportAction printAction) {
		super(printAction.getTableAndEditForm(),printAction.getName(),true);
		// This creates mainPanel and the fields that the lines below use, so it must run first.
		$$$setupUI$$$();

		okCancelPanel=new OkCancelPanel(mainPanel);
		okCancelPanel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only OK executes an option. Every other action command just closes the dialog.
				if ("OK".equals(e.getActionCommand())) {
					AbstractPrintExportAction.Option option=(AbstractPrintExportAction.Option)printOptionSelectField.getSelectedOption();
					// The option runs before dispose, while the dialog still exists.
					if (option!=null) option.execute();
				}
				dispose();
			}
		});
		// The label text comes from the action name, passed through removeThreeDots, with a colon
		// appended.
		printLabel.setText(StringUtils.removeThreeDots(printAction.getName())+":");
		setContentPane(okCancelPanel);
	}

	public void setPrintOptions(List<AbstractPrintExportAction.Option> tableLevelOptions,List<AbstractPrintExportAction.Option> rowLevelOptions) {
		List<AbstractPrintExportAction.Option> list=new ArrayList<>();
		// Table-level options come before row-level ones, which sets both display order and the
		// default.
		list.addAll(tableLevelOptions);
		list.addAll(rowLevelOptions);

		printOptionSelectField.setOptions(list);
		// The first option becomes the default. If both lists are empty, get(0) throws
		// IndexOutOfBoundsException.
		printOptionSelectField.setSelectedOption(list.get(0));
		printOptionSelectField.setRenderer(new TextRenderer<AbstractPrintExportAction.Option>() {
			@Override
			public String render(AbstractPrintExportAction.Option obj) {
				return obj.getText();
			}
		});
	}

	// GUI designer generated layout
	private void $$$setupUI$$$() {
		mainPanel=new JPanel();
		// A two-by-two grid with no insets. The -1 gaps select the layout manager's default
		// spacing.
		mainPanel.setLayout(new GridLayoutManager(2,2,new Insets(0,0,0,0),-1,-1));
		printLabel=new MgLabel();
		printLabel.setText("Print:");
		printLabel.setZz_i18n("PrintDialog.PrintLabel");
		mainPanel.add(printLabel,new GridConstraints(0,0,1,1,9,0,0,0,null,null,null,0,false));
		Spacer spacer1=new Spacer();
		mainPanel.add(spacer1,new GridConstraints(1,0,1,1,0,2,1,4,null,null,null,0,false));
		printOptionSelectField=new JSelectField();
		printOptionSelectField.setVerticalLayout(true);
		mainPanel.add(printOptionSelectField,new GridConstraints(0,1,1,1,0,3,5,0,null,null,null,0,false));
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

}

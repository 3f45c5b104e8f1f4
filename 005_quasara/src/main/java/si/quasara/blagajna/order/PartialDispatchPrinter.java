/*
 * Prints a sales order's partial dispatch document. The lines of all its pending preparation
 * events are merged into one set, with one line per order line and the amounts summed. That set is
 * printed as a single report with no course to the current workstation's POS printer. The copy
 * count comes from the organization unit settings. A draft printer gets a draft report, and any
 * other printer goes through PrintUtils. A PrintingException is logged as a warning and not passed
 * on.
 */
package si.quasara.blagajna.order;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.DraftPreparationLinesReport;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.order.data.PreparationLinesReportData;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public class PartialDispatchPrinter {
	private SalesOrder order;

	public PartialDispatchPrinter(SalesOrder order) {
		this.order = order;
	}

	public void doPrint() {
		int copies = OrganizationUnitSettings.getInstance().getNumberOfPartialDispatchDocumentCopies();
		// Zero or a negative copy count turns the document off before any lines are collected.
		if (copies <= 0) {
			return;
		}

		Workstation workstation = Workstation.currentWorkstation();
		Set<PreparationLine> partialPreparationLines = new HashSet<PreparationLine>();

		for (PreparationEvent preparationEvent: order.getPendingPreparationEvents()) {
			for (PreparationLine line: preparationEvent.getLines()) {
				createPartialDispatchLines(line, partialPreparationLines);
			}
		}

		try {
			List<CourseAndPreparationLines> list = new ArrayList<CourseAndPreparationLines>();
			// A null course puts all merged lines under one group, whatever course each line
			// belongs to.
			list.add(new CourseAndPreparationLines(null, partialPreparationLines));
			PreparationLinesReportData preparationLinesReportData = new PreparationLinesReportData(order, null, true, list);
			preparationLinesReportData.addReceivedLine();
			preparationLinesReportData.hideOrderedBy();
			preparationLinesReportData.hideDescription();

			String posPrinter = workstation.getPosPrinter();
			if (PrintUtils.isDraftPrinter(posPrinter)) {
				// The draft report is built once and printed copies times, so three copies means
				// three calls on the same report object.
				DraftPreparationLinesReport report = new DraftPreparationLinesReport(posPrinter, preparationLinesReportData);
				for (int i = 0; i < copies; i++) {
					report.printToDraftPrinter(posPrinter);
				}
			} else {
				for (int i = 0; i < copies; i++) {
					PrintUtils.print(preparationLinesReportData, posPrinter, "Partial Dispatch Lines");
				}
			}
		} catch (PrintingException ex) {
			OrderPrintUtils.LOG.warn("Cannot print partial dispatch report!", ex);
		}
	}

	/**
	 * Merges one line into the set by a linear scan. If an entry for the same order line exists,
	 * its amount is increased in place; otherwise a copy made with the copy constructor is added,
	 * so the event's own line is never stored. Example: amounts 2 and 3 for the same order line in
	 * two events give one entry with amount 5.
	 */
	public void createPartialDispatchLines(PreparationLine preparationLine, Set<PreparationLine> partialPreparationLines) {
		boolean done = false;

		for (PreparationLine partialPreparationLine: partialPreparationLines) {
			if (partialPreparationLine.isForSameOrderLine(preparationLine)) {
				partialPreparationLine.setAmount(partialPreparationLine.getAmount().add(preparationLine.getAmount()));

				done = true;

				break;
			}
		}

		if (!done) {
			partialPreparationLines.add(new PreparationLine(preparationLine));
		}
	}
}

/*
 * Defines the reservations list table, whose eleven columns are each described by a property-path
 * column provider that is built in a static factory and handed to the superclass constructor. Each
 * provider pairs a column identifier, a header looked up by key with an English fallback, a value
 * class, and a dotted property path read from the row object. Only the resource-names and
 * from-date columns are given an ascending sort order.
 */
package si.quasara.blagajna.inventory.gui.reservation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.inventory.data.ReservationStatus;

public class ReservationsTable extends JSuperTable {

	
	public ReservationsTable() {
		// The providers are built in a static method because they are needed as the superclass
		// constructor argument, before any instance state exists.
		super(createTableColumnProviders());
		// Gives the component a fixed name, independent of the localized headers.
		setName("ReservationsTable");
	}

	
	/**
	 * Arrays.asList returns a fixed-size list, so callers cannot add or remove columns. The list
	 * order is the order in which the providers reach the superclass. The first column's
	 * identifier is "type", but its value is read through the nested path reservationType.name.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		return Arrays.asList(
			new PropertyPathTableColumnProvider(
				"type",
				I18n.i18n("ReservationsForm.ReservationTypeColumn", "Type"),
				String.class,
				"reservationType.name"),			
			new PropertyPathTableColumnProvider(
				"resourceNames",
				I18n.i18n("ReservationsForm.ResourceNameColumn", "ResourceNames"),
				String.class,
				"resourceNames",
				SortOrder.ASCENDING),
			new PropertyPathTableColumnProvider(
				"dateInterval.fromDate",
				I18n.i18n("ReservationsForm.DateIntervalFromColumn", "From"),
				Date.class,
				"dateInterval.fromDate",
				SortOrder.ASCENDING),
			new PropertyPathTableColumnProvider(
				"dateInterval.toDate",
				I18n.i18n("ReservationsForm.DateIntervalToColumn", "To"),
				Date.class,
				"dateInterval.toDate"),
			new PropertyPathTableColumnProvider(
				"requestorName",
				I18n.i18n("ReservationsForm.RequestorNameColumn", "Requestor"),
				String.class,
				"requestorName"),
			new PropertyPathTableColumnProvider(
				"serviceReceiverName",
				I18n.i18n("ReservationsForm.ServiceReceiverNameColumn", "ServiceReceiverName"),
				String.class,
				"serviceReceiverName"),
			new PropertyPathTableColumnProvider(
				"username",
				I18n.i18n("ReservationsForm.UsernameColumn", "Username"),
				String.class,
				"username"),
			new PropertyPathTableColumnProvider(
				"reservationStatus",
				I18n.i18n("ReservationsForm.ReservationStatusColumn", "ReservationStatus"),
				ReservationStatus.class,
				"reservationStatus"),
			new PropertyPathTableColumnProvider(
				"numberOfReceivers",
				I18n.i18n("ReservationsForm.NumberOfReceiversColumn", "numberOfReceivers"),
				Integer.class,
				"numberOfReceivers"),
			new PropertyPathTableColumnProvider(
				"createdTimestamp",
				I18n.i18n("ReservationsForm.CreatedTimestampColumn", "createdTimestamp"),
				Date.class,
				"createdTimestamp"),			
			new PropertyPathTableColumnProvider(
				"description",
				I18n.i18n("ReservationsForm.DescriptionColumn", "Description"),
				String.class,
				"description")
			);	
	}
}

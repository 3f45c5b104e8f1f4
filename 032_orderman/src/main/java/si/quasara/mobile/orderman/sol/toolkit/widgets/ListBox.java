/*
 * Holds a list of records for the frontend list widget and keeps it in step by sending a command
 * on every change: append, insert-before, set, remove, clear, or load by set ID. Each record gets
 * an integer ID from a running counter, and two maps link records and IDs both ways. Commands use
 * the record to ID map, and incoming cell events use the ID to record map. Selecting a record
 * re-renders the old and new selections so the template choice follows the selection. Listeners
 * get cell clicks, gestures, selection changes and fold or expand notices.
 */
package si.quasara.mobile.orderman.sol.toolkit.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.mobile.orderman.sol.preloader.RecordSet;
import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.events.CellEvent;
import si.quasara.mobile.orderman.sol.protocol.types.CellEventType;
import si.quasara.mobile.orderman.sol.protocol.types.Gesture;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;
import si.quasara.mobile.orderman.sol.table.DefaultRenderer;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordRenderer;
import si.quasara.mobile.orderman.sol.toolkit.listeners.HermesListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListEventListener;
import si.quasara.mobile.orderman.sol.toolkit.listeners.ListFoldingListener;

/**
 * List widget whose records are grouped into groups which can be
 * folded/expanded.
 * 
 * The widget keeps two maps between records and their record IDs - one from
 * record to ID and one from ID to record - so that commands can address the
 * records and incoming events can be resolved back to them.
 * 
 */
public class ListBox<E> extends Widget {

	/**
	 * First byte of an incoming event. Any byte other than these three is ignored by parseEvent.
	 */
	private static final int CELL_EVENT = 0x20;
	private static final int COLLAPSED = 0x21;
	private static final int EXPANDED = 0x22;

	/**
	 * Records in display order. It must hold the same records as the two maps, which every mutator
	 * updates together.
	 */
	private List<E> elements = new ArrayList<E>();
	private Map<E, Integer> dataToAddressMap = new HashMap<E, Integer>();
	private Map<Integer, E> addressToDataMap = new HashMap<Integer, E>();
	/**
	 * Next record ID to hand out. Only attach resets it to 0, so clear and loadRecordSet keep
	 * counting from the last value.
	 */
	private int lastRecordIndex = 0;

	private RecordRenderer<E> renderer = new DefaultRenderer<E>();
	private E selectedElement;
	private boolean highlightingEnabled = true;

	/**
	 * Current record set or null, if no set has been loaded. If it is a
	 * preloaded set, the records are not resent on attach.
	 */
	private RecordSet<E> recordSet;

	public ListBox() {
		super(WidgetType.LIST);
	}

	@Override
	public void parseEvent(ArgReader reader)
			throws EventParseException {
		int command = reader.readByte();
		switch(command) {
		case CELL_EVENT:
			parseCellEvent(reader);
			break;

		case COLLAPSED:
			fireFolding(reader.readWord(), reader.readWord(), false);
			break;

		case EXPANDED:
			fireFolding(reader.readWord(), reader.readWord(), true);
			break;
		}
	}

	/**
	 * Reads the byte layout in this order: group word, record word, cell byte, one skipped byte,
	 * event type byte, an optional region byte, an optional gesture byte, then x and y words. The
	 * region and gesture bytes are present only when the event type says so.
	 */
	private void parseCellEvent(ArgReader reader) {
		int group = reader.readWord();
		int record = reader.readWord();
		int cell = reader.readByte();
		reader.readByte(); // skipping unused byte
		CellEventType eventType = CellEventType.parse(reader.readByte());
		// An unknown event type or gesture ends parsing with nothing selected or fired, and the
		// rest of the bytes stay unread.
		if(eventType == null) {
			return;
		}
		boolean secondRegion = eventType.containsRegion() && reader.readByte() != 0;
		// Event types without a gesture byte count as a CLICK, so fireEvent sends them to
		// cellClick.
		Gesture gesture = eventType.containsGesture() ? Gesture.parse(reader.readByte()) : Gesture.CLICK;
		if(gesture == null) {
			return;
		}
		int x = reader.readWord();
		int y = reader.readWord();
		// A record ID that is not in the map gives null, which clears the selection before the
		// event fires.
		E element = addressToDataMap.get(record);
		setSelectedElement(element);
		fireEvent(new CellEvent<E>(group, element, cell, secondRegion, gesture, x, y));
	}

	public boolean isHighlightingEnabled() {
		return highlightingEnabled;
	}

	public void setHighlightingEnabled(boolean highlightingEnabled) {
		this.highlightingEnabled = highlightingEnabled;
	}

	/**
	 * The field is set before either update call, so getTemplateId already sees the new selection.
	 * The old record re-renders with template 0 and the new one with template 1. Listeners are
	 * told even when both values are null.
	 */
	public void setSelectedElement(E element) {
		E previousSelectedElement = selectedElement;
		selectedElement = element;
		if(previousSelectedElement != null) {
			update(previousSelectedElement);
		}
		if(element != null) {
			update(element);
		}
		fireSelectionChanged(previousSelectedElement, selectedElement);
	}

	private void fireSelectionChanged(E previousSelectedElement, E selectedElement) {
		for (HermesListener listener : listenerList) {
			if(listener instanceof ListEventListener<?>) {
				@SuppressWarnings("unchecked")
				ListEventListener<E> listEventListener = (ListEventListener<E>) listener;
				listEventListener.selectionChanged(previousSelectedElement, selectedElement);
			}
		}
	}

	private boolean isHighlighted(E element) {
		return selectedElement != null && selectedElement.equals(element);
	}

	private void fireEvent(CellEvent<E> event) {
		for (HermesListener listener : listenerList) {
			if(listener instanceof ListEventListener<?>) {
				@SuppressWarnings("unchecked")
				ListEventListener<E> listEventListener = (ListEventListener<E>) listener;
				if(event.getGesture() == Gesture.CLICK) {
					listEventListener.cellClick(event);
				} else {
					listEventListener.cellGesture(event);
				}
			}
		}
	}

	private void fireFolding(int group, int record,
			boolean expand) {
		for (HermesListener listener : listenerList) {
			if(listener instanceof ListFoldingListener) {
				ListFoldingListener listFoldingListener = (ListFoldingListener) listener;
				if(expand) {
					listFoldingListener.expanded(group, record);
				} else {
					listFoldingListener.collapsed(group, record);
				}
			}
		}
	}

	/**
	 * Post-increment, so the first record gets 0, the next 1, and so on.
	 */
	private int nextRecordId() {
		return lastRecordIndex++;
	}

	public void addAll(Collection<E> collection) {
		for (E data : collection) {
			System.out.println(data);
			add(data);
		}
	}

	/**
	 * The new record is shown before the record now at index, so it takes that position. For
	 * example, inserting at 1 into [a, b] sends insert-before-b and gives [a, new, b]. An index
	 * equal to the size appends instead, and any other out-of-range index throws from get.
	 */
	public void insert(E record, int index) {
		if(index == getElements().size()) {
			add(record);
			return;
		}
		// The duplicate check runs before anything changes, so a rejected record leaves the list,
		// maps and counter untouched.
		assertNotContains(record);
		E beforeRecord = getElements().get(index);
		Integer beforeRecordId = getRecordId(beforeRecord);
		int recordId = nextRecordId();
		elements.add(index, record);
		storeRecordId(record, recordId);
		sendCommand(FrontendCommand.insertRecordBefore(address, null, beforeRecordId,
				getTemplateId(record), renderer.render(record)));
	}

	private void storeRecordId(E record, int recordId) {
		dataToAddressMap.put(record, recordId);
		addressToDataMap.put(recordId, record);
	}

	private void assertNotContains(E record) {
		if(containsElement(record)) {
			throw new IllegalStateException("List already contains " + record);
		}
	}

	public void add(E record) {
		addElement(record);
		sendCommand(FrontendCommand.appendRecord(address, getTemplateId(record), renderer.render(record)));
	}

	/**
	 * Registers the record locally only, with no command. This lets loadRecordSet track preloaded
	 * records without sending them.
	 */
	private void addElement(E record) {
		assertNotContains(record);
		int recordId = nextRecordId();
		elements.add(record);
		storeRecordId(record, recordId);
	}

	public boolean containsElement(E record) {
		return dataToAddressMap.containsKey(record);
	}

	public List<E> getElements() {
		return Collections.unmodifiableList(elements);
	}

	public void scrollTo(E record) {
		sendCommand(FrontendCommand.ensureVisible(address, null, getRecordId(record)));
	}

	/**
	 * The record must be listed. Otherwise the map returns null and unboxing it throws
	 * NullPointerException.
	 */
	private int getRecordId(E record) {
		return dataToAddressMap.get(record);
	}

	public void remove(E record) {
		if(!containsElement(record)) {
			throw new IllegalStateException("List doesn't contain " + record);
		}
		// This local holds the record ID and shadows the widget's address field, which is why the
		// command below uses this.address.
		int address = dataToAddressMap.get(record);
		elements.remove(record);
		dataToAddressMap.remove(record);
		addressToDataMap.remove(address);
		// The maps are already cleared of the record here, so the update inside setSelectedElement
		// skips the removed record and only listeners are told.
		if(isHighlighted(record)) {
			setSelectedElement(null);
		}
		sendCommand(FrontendCommand.removeRecord(this.address, address));
	}

	public void clear() {
		elements.clear();
		dataToAddressMap.clear();
		addressToDataMap.clear();
		// This runs after the maps are cleared, so the old selection sends no setRecord, yet
		// listeners still get the change to null.
		setSelectedElement(null);
		sendCommand(FrontendCommand.clearRecords(address));
	}

	public void update(E record) {
		if(containsElement(record)) {
			sendCommand(FrontendCommand.setRecord(address, dataToAddressMap.get(
					record), getTemplateId(record), renderer.render(record)));
		}
	}

	/**
	 * Template 1 is used for the highlighted record, template 0 for all others.
	 */
	private int getTemplateId(E record) {
		// With highlighting disabled every record uses template 0, even the selected one.
		return highlightingEnabled && isHighlighted(record) ? 1 : 0;
	}

	/**
	 * The whole rendered record is sent. A record not yet listed is appended in full instead.
	 * cell must be below the rendered cell count.
	 */
	public void updateCell(int cell, E record) {
		if(containsElement(record)) {
			Object[] cells = renderer.render(record);
			// For example, with a renderer giving 3 cells, cell 2 passes and cell 3 throws.
			if(cells.length <= cell) {
				throw new IndexOutOfBoundsException("Cell index out of range");
			}
			sendCommand(FrontendCommand.setRecord(address, dataToAddressMap.get(
					record), getTemplateId(record), cells));
		} else {
			add(record);
		}
	}

	public void setTopRecord(E record) {
		if(containsElement(record)) {
			sendCommand(FrontendCommand.setTopRecord(address, dataToAddressMap.get(record)));
		}
	}

	public void setRecordDefinition(RecordDefinition recordDefinition) {
		sendCommand(FrontendCommand.setRecordDefinition(address, recordDefinition.getId()));
	}

	public void setNumberOfColumns(Integer groupId, int number) {
		sendCommand(FrontendCommand.setNumberOfColumns(address, groupId, number));
	}

	public void setRenderer(RecordRenderer<E> renderer) {
		this.renderer = renderer;
	}

	@Override
	public void attach() {
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		System.out.println("ListBox.attach");
		// The frontend loads a preloaded set by ID, so its records are not resent here.
		if(recordSet != null && recordSet.isPreloaded()) {
			return;
		}
		dataToAddressMap.clear();
		addressToDataMap.clear();
		lastRecordIndex = 0;
		// The old list is swapped for an empty one before re-adding. Otherwise add would append to
		// the list being iterated. The cleared maps and counter mean the records get new IDs from
		// 0 in their current order.
		List<E> elements = this.elements;
		this.elements = new ArrayList<E>();
		for (E element : elements) {
			add(element);
		}
	}

	public E getSelectedRecord() {
		return selectedElement;
	}

	/**
	 * Load the records of the given set. Records of a preloaded set are only
	 * stored locally and the frontend is told to load them by the set's ID;
	 * otherwise every record is sent.
	 */
	public void loadRecordSet(RecordSet<E> recordSet) {
		System.out.println("ListBox.loadRecordSet: " + recordSet.getHexNumber() + " - " + recordSet);
		this.recordSet = recordSet;
		// Clearing first drops the old records and selection, so this set's records pass the
		// duplicate check.
		clear();
		setRecordDefinition(recordSet.getRecordDefinition());
		setRenderer(recordSet.getRenderer());
		for (E record : recordSet.getRecords()) {
			if(recordSet.isPreloaded()) {
				// Preloaded records are only registered locally, so their IDs still resolve
				// incoming events and address later commands.
				addElement(record);
			} else {
				add(record);
			}
		}
		if(recordSet.isPreloaded()) {
			// Sent once after every record is registered, telling the frontend to load the whole
			// set by its ID.
			sendCommand(FrontendCommand.loadRecords(address, null, recordSet.getId()));
		}
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}
}

package si.quasara.mobile.orderman.gui;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

/**
 * Class to handle a simple single-selection list.
 */
public class SimpleList {

	private static final Logger LOG = Logger.getLogger(SimpleList.class);

	private String listName;

	public String title;
	public int ordermanID;
	private List<ListEntry> entries;

	/**
	 * Creates a new list with the given title and for the Orderman with the
	 * given ID.
	 */
	public SimpleList(String title, int ordermanID) {
		entries = new ArrayList<>();
		this.title = title;
		this.ordermanID = ordermanID;
		// Every SimpleList uses the same list name, and replies are matched against this name.
		listName = "SLIS";
	}

	/**
	 * Builds the command that preloads the static list on the Orderman.
	 */
	public GuiCommand preload() {
		// The preload uses a static list file. display builds a dynamic one each time.
		GuiCommand comm = new GuiCommand(ordermanID);
		comm.setDescription(listName);
		createStaticListFile(comm);
		return comm;
	}

	public void show() {
		GuiCommand comm = new GuiCommand(ordermanID);
		comm.addEscape(Escape.listfile_show(listName, false));
		comm.addEscape(Escape.get_string());
		CommandQueue.sendOutput(comm, "SimpleList show");
	}

	public void clsAndDisplay(String description) {
		display(description, true);
	}

	/**
	 * Displays the current list. Builds a dynamic list so should only be called
	 * when the list content changes.
	 * 
	 * @param description
	 *            The description of the event for the log.
	 */
	public void display(String description) {
		display(description, false);
	}

	private void display(String description, boolean clearScreen) {
		GuiCommand comm = new GuiCommand(ordermanID);
		createDynamicListFile(comm);
		// The screen is cleared before the list is shown only when called through clsAndDisplay.
		if (clearScreen) comm.addEscape(Escape.cls());
		comm.addEscape(Escape.listfile_show(listName, false));
		comm.addEscape(Escape.get_string());
		CommandQueue.sendOutput(comm, description);
	}

	private void createStaticListFile(GuiCommand cmd) {
		cmd.addEscape(Escape.listfile_open(listName, title));
		fillAndCloseListFile(cmd);
	}

	private void createDynamicListFile(GuiCommand cmd) {
		cmd.addEscape(Escape.dlistfile_open(listName, title));
		fillAndCloseListFile(cmd);
	}

	private void fillAndCloseListFile(GuiCommand cmd) {
		cmd.addEscape(Escape.set_list_type_singleselection());
		for (ListEntry entry : entries) {
			cmd.addEscape(Escape.listfile_entry(entry.getText()));
		}
		cmd.addEscape(Escape.listfile_close());
	}

	/**
	 * Add a list entry with the given name and caption and no reference.
	 * Should not be called when the list is currently displayed.
	 */
	public void add(String name, String caption) {
		add(name, caption, null);
	}

	/**
	 * Add a list entry with the given name and caption and reference. Should
	 * not be called when the list is currently displayed.
	 */
	public void add(String name, String text, Object reference) {
		entries.add(new ListEntry(name, text, reference));
	}

	/**
	 * Gets the name of the selected item.
	 * 
	 * @return The name of the selected item, "cancel" if cancel was pressed and
	 *         null if no current selection is available.
	 */
	public String getSelectedName(InputCommand input) {
		// A reply is accepted only if it came from this list name. Cancel takes precedence over
		// the index, and a negative index means nothing is selected.
		int index = input.getLastListIndex();
		if (!input.isReplyFromList(listName)) {
			LOG.error("Reply did not come from current list: " + listName);
			return null;
		}
		if (input.cancelPressedOnList()) return "cancel";
		if (index >= 0) {
			ListEntry entry = entries.get(index);
			return entry == null ? null : entry.getName();
		}
		return null;
	}

	/**
	 * Gets the reference of the selected item.
	 * 
	 * @return The reference if available, null otherwise.
	 */

	public Object getSelectedReference(InputCommand input) {
		int index = input.getLastListIndex();
		if (!input.isReplyFromList(listName)) {
			LOG.error("Reply did not come from current list: " + listName);
			return null;
		}
		// Cancel gives null here, whereas getSelectedName returns "cancel".
		if (input.cancelPressedOnList()) return null;
		if (index >= 0) {
			ListEntry entry = entries.get(index);
			return entry == null ? null : entry.getValue();
		}
		return null;
	}

	private static class ListEntry {

		private String name;
		private String text;
		private Object value;

		private ListEntry(String name, String text, Object value) {
			// These checks run only when assertions are enabled.
			assert name != null;
			assert text != null;
			this.name = name;
			this.text = text;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getText() {
			return text;
		}

		public Object getValue() {
			return value;
		}

	}

}

/*
 * Pairs a path text field with a Browse button that opens a file chooser; an approved choice
 * writes its absolute path into the field and fires a "FileSelected" action event. As a GuiField
 * it carries the path as a String through getData and setData, and forwards text edits as GuiField
 * state changes. Action and state listeners share the panel's listenerList. An optional storage
 * key ties the path to the current user's internal properties: setStorageKey loads a saved path,
 * and getFile saves the current one.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.filechooser.FileFilter;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class MgFileBrowseField extends JPanel implements GuiField
{
	private MgTextField fileTextField;
	
	/**
	 * One chooser serves the field for its whole life, so the current directory, filters and mode
	 * carry over from one browse to the next.
	 */
	private JFileChooser fileChooser = new JFileChooser();

	private MgButton browseButton;
	
	/**
	 * Null until setStorageKey is called; while null, getFile stores nothing.
	 */
	private String storageKey;
	
	
	public MgFileBrowseField()
	{
		this(JFileChooser.FILES_ONLY);
	}
	
	
	public MgFileBrowseField(int jFileChooserMode)
	{
		super(new BorderLayout());
		
		fileTextField = new MgTextField("", 30);
		// Typing is reported as a GuiField state change, not as an action event.
		fileTextField.addStateChangedListener(new GuiFieldListener()
		{
			@Override
			public void stateChanged(GuiField guiField)
			{
				fireGuiFieldStateChange();
			}
		});
		
		browseButton = new MgButton(I18n.widgetI18n("MgFileBrowseField.BrowseButton", "Browse"));

		setMode(jFileChooserMode);
		
		browseButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Deferred with invokeLater so that the modal dialog opens only after the button's
				// action event has finished.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						int dialogResult = fileChooser.showOpenDialog(fileChooser);
						
						File selectedFile = fileChooser.getSelectedFile();
						
						// A cancel, or an approve with no selection, leaves the text unchanged and
						// fires nothing.
						if (dialogResult == JFileChooser.APPROVE_OPTION && selectedFile != null)
						{
							fileTextField.setText(selectedFile.getAbsolutePath());
							fireActionPerformed("FileSelected");
						}
					}
				});
			}
		});
		
		add(fileTextField);
		add(browseButton, BorderLayout.EAST);
	}

	
	
	/**
	 * Returns File object.
	 * Returned File object might not exists, as it might as a folder only for saving.
	 * <p>
	 * Before returning a FIle object stores filename in corresponding user property if it has been set.
	 * 
	 * @see #setStorageKey(String)
	 */
	public File getFile()
	{
		String filename = fileTextField.getText();
		
		// Every call stores the path, including calls made through isEntered. Empty text is stored
		// as well, since only null is skipped.
		if (filename != null && storageKey != null)
		{
			storeFilePath(filename);
		}
		
		// Empty or null text gives null instead of a File for an empty path.
		return StringUtils.isEmptyOrNull(filename) ? null : new File(filename);
	}


	
	/** Sets current file and descends to its folder for convenience. */
	public void setFile(File file)
	{
		fileTextField.setText(file.getAbsolutePath());
		// The file must not be null. For a path that is not a directory, the chooser opens in its
		// parent folder.
		fileChooser.setCurrentDirectory(file);
	}
		
	
	
	public void setStorageKey(String storageKey)
	{
		this.storageKey = storageKey;
		
		// An existing property replaces the field's text; a missing one leaves the field as it is.
		String absoluteFilePath = getInternalUserProperties().getProperty(storageKey);
		
		if (absoluteFilePath != null)
		{
			setFile(new File(absoluteFilePath));
		}
	}


	public void fireGuiFieldStateChange()
	{
		Object[] listeners = listenerList.getListenerList();

	    // The list holds class and listener in pairs, walked from the end; only GuiFieldListener
	    // entries are called, and the action listeners in the same list are skipped.
	    for (int i = listeners.length-2; i >= 0; i -= 2) 
	    {
    		if (listeners[i] == GuiFieldListener.class) 
    		{
    			GuiFieldListener guiFieldListener = (GuiFieldListener)listeners[i+1];
    			guiFieldListener.stateChanged(this);
    		}
    	}
	}

	
	
	
	private void storeFilePath(String filename)
	{
		getInternalUserProperties().setProperty(storageKey, filename);
	}

	
	private InternalUserProperties getInternalUserProperties()
	{
		// Needs a current user whenever a storage key is used.
		return User.currentUser().getInternalProperties();
	}


	public String getFilenameWithPath()
	{
		return fileTextField.getText();
	}


	public void setFilenameWithPath(String filenameWithPath)
	{
		fileTextField.setText(filenameWithPath);
	}


	public void setFileSelectionMode(int displayMode)
	{
		fileChooser.setFileSelectionMode(displayMode);
	}
	
	
	public boolean isEntered()
	{
		// Goes through getFile, so it also writes the stored path when a key is set.
		return getFile() != null;
	}
	
	
	@Override
	public void setEnabled(boolean enabled)
	{
		fileTextField.setEnabled(enabled);
		fileChooser.setEnabled(enabled);
		browseButton.setEnabled(enabled);
		
		super.setEnabled(enabled);
	}
	
	
	@Override
	public void setVisible(boolean visible)
	{
		boolean oldValue = isVisible();
		
		super.setVisible(visible);
		
		// Reports the old and new visibility as a "visible" property change so that listeners can
		// follow it.
		firePropertyChange("visible", oldValue, visible);
	}
	
	
	
	public void setAcceptAllFileFilterUsed(boolean b)
	{
		fileChooser.setAcceptAllFileFilterUsed(b);
	}
	
	
	/**
     * Adds an <code>ActionListener</code> to this field.
     * @param l  the listener to be added
     */
    public void addActionListener(ActionListener l) 
    {
    	listenerList.add(ActionListener.class, l);
    }

	
	/**
     * Removes an ActionListener from this field.
     *
     * @param l  the listener to be removed
     *
     * @see     #addActionListener
     */
    public void removeActionListener(ActionListener l) 
    {
    	listenerList.remove(ActionListener.class, l);
    }
    
    
	/**
     * Notifies all listeners that have registered interest for
     * notification on this event type.
     *
     * @param command  a String containing the "command" that triggered this action
     *
     * @see EventListenerList
     */
    protected void fireActionPerformed(String command) 
    {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        
        // Only ActionListener entries are called; state listeners in the same list are skipped.
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class))
        {
            actionListener.actionPerformed(actionEvent);
        }
    }
    
    
    public void setFileFilter(FileFilter filter) 
	{
		fileChooser.setFileFilter(filter);
	}
    
    
    public FileFilter getFileFilter()
	{
		return fileChooser.getFileFilter();
	}
	
    
	public void addChoosableFileFilter(FileFilter filter) 
	{
		fileChooser.addChoosableFileFilter(filter);
	}
	
	
	public void resetChoosableFileFilters()
	{
		fileChooser.resetChoosableFileFilters();
	}
	
	
	/*
	 * Over-ridden methods from GuiField interface
	 */
	@Override
	public JComponent getFieldComponent()
	{
		return this;
	}
	
	
	@Override
	public void setData(Object data)
	{
		// UNDEFINED and null keep the current path rather than clearing it; any other data must be
		// a String.
		if (data != UNDEFINED && data != null)
		{
			setFile(new File((String)data));
		}
	}
	
	
	@Override
	public Object getData()
	{
		// Taken from the text field, which holds the path whether typed, set or chosen. Null when
		// the field is empty.
		String filename = fileTextField.getText();
		
		// Empty text is reported as null, so "no file" always has the same form.
		if (!StringUtils.isEmptyOrNull(filename))
		{
			return filename;
		}
		else
		{
			return null;
		}
	}

	
	@Override
	public void addStateChangedListener(GuiFieldListener listener)
	{
		listenerList.add(GuiFieldListener.class, listener);
	}
	
	
	@Override
	public void removeStateChangedListener(GuiFieldListener listener)
	{
		listenerList.remove(GuiFieldListener.class, listener);
	}
	
	
	@Override
	public EventListenerList getGuiFieldListeners()
	{
		// Returns the panel's own list, which also holds the action listeners.
		return listenerList;
	}


	public void setMode(int jFileChooserMode)
	{
		// Same effect as setFileSelectionMode.
		fileChooser.setFileSelectionMode(jFileChooserMode);
	}
}

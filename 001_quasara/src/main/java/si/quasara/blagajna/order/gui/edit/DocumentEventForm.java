/*
 * Abstract Swing panel that edits one DATA value. Subclasses supply reading and writing,
 * validation, change detection, void and restore checks and e-document capability. The base class
 * supplies reset, action-listener plumbing, exception display and "off" defaults for the optional
 * payment features.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public abstract class DocumentEventForm<DATA> extends JPanel implements ActionComponent
{
	public void updateForm(DATA data)
	{
		reset(data);
	}
	
	public void reset(DATA data)
	{
		// Component modes are reset on every call, but field contents are cleared only when no
		// data is given.
		MgWidgetUtils.resetComponentModes(this);
		if (data == null)
			MgWidgetUtils.resetComponent(this);
	}
	
	public abstract DATA updateData(DATA data);
	
	public abstract void assertFormDataValid(DATA data);
	
	public abstract boolean isModified(DATA data);
	
	/**
	 * Returning true lets a cancel proceed without asking; subclasses override this to prompt.
	 */
	public boolean confirmCancel()
	{
		return true;
	}
	
	public abstract boolean canDocumentBeVoided(DATA data);
	public abstract boolean canDocumentBeRestored(DATA data);
	
	@Override
	public void addActionListener(ActionListener l)
	{
		// Uses JComponent's inherited listenerList, so removeActionListener must be given the same
		// instance to detach it.
		listenerList.add(ActionListener.class, l);
	}
	
	public void removeActionListener(ActionListener l)
	{
		listenerList.remove(ActionListener.class, l);
	}

	protected void fireActionPerformed(String command)
	{
		// One event, with this panel as source, is shared by every registered listener.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(event);
	}
	
	public void handleException(ValidationException ex)
	{
		FormUtils.handleFormException(this, ex);
	}

	public abstract boolean isEDocumentPossible();
	
	public abstract boolean isEDocumentEnabled();
	
	/**
	 * Optional features default to off, and no slip payment is returned; the button panel reads
	 * these through the document forms.
	 */
	public boolean isAdyenFundTransferEnabled()
	{
		return false;
	}
	
	public boolean hasSlipOnPayments()
	{
		return false;
	}
	
	public AcceptedPayment getElectronicPaymentSlipPayment()
	{
		return null;
	}
	
	public EDocumentButtonTextProvider getEDocumentButtonTextProvider() { return new DefaultEDocumentButtonTextProvider(); }
}

/*
 * Abstract Swing panel shared by the special-receipt forms: it fills a subclass-owned workstation
 * combo box, offers action-listener registration, makes a test signature and issues a receipt of a
 * given type on a new thread. Subclasses supply the combo box, the signature card PIN and a
 * handler for workstation changes, and must call initWorkstationComboBox once their combo box
 * exists. The worker thread sets up its thread-local Globals with its own session, workstation and
 * user before running IssueSpecialInvoiceProcess, and closes the session when done.
 */
package si.quasara.fiscalisation.aut.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.order.data.SpecialInvoiceType;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueSpecialInvoiceProcess;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.aut.AutFiscalisationHelper;

public abstract class IssueSpecialReceiptForm extends JPanel implements ActionComponent
{
    protected static final Logger LOG = Logger.getLogger( IssueSpecialReceiptForm.class );

    public static final String DEFAULT_PIN = "123456";

    public IssueSpecialReceiptForm()
    {
        // BorderLayout lets a subclass add its root panel so that it fills the form.
        super( new BorderLayout() );
    }

    protected void initWorkstationComboBox()
    {
        MgComboBox workstationComboBox = this.getWorkstationComboBox();
        // The current workstation is added first, ahead of any Android workstations.
        workstationComboBox.addItem( Workstation.currentWorkstation() );

        // For a JComboBox a selection change fires both a deselect and a select event, so
        // onWorkstationChanged can run twice per change.
        workstationComboBox.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                IssueSpecialReceiptForm.this.onWorkstationChanged();
            }
        } );

        // Only in Android service mode can another workstation be chosen; otherwise the current
        // one stays fixed.
        workstationComboBox.setEnabled( Application.isAndroidService() );
        workstationComboBox.setRenderer( new MgListCellRenderer<Workstation>()
        {
            @Override
            public String getDisplayedText( Workstation value, int index )
            {
                return value.getName();
            }
        } );

        // Must follow the addItem above so the Android workstations are listed after the current
        // one.
        this.addAndroidWorkstationsIfNecessary();
    }

    protected abstract void onWorkstationChanged();

    void addAndroidWorkstationsIfNecessary()
    {
        if ( Application.isAndroidService() )
        {
            // A short-lived session used only for the lookup and closed in finally.
            Session session = HibernateUtils.createSession();

            try
            {
                for ( Workstation workstation : WorkstationDAO.getInstance( session ).findAll( Party.currentOrganizationUnit() ) )
                {
                    // Deleted or disabled workstations are skipped, and of the rest only ANDROID
                    // ones are offered.
                    if ( workstation.isDeleted() || workstation.isDisabled() )
                    {
                        continue;
                    }

                    if ( workstation.getWorkstationType() == WorkstationType.ANDROID )
                    {
                        this.getWorkstationComboBox().addItem( workstation );
                    }
                }
            }
            finally
            {
                session.close();
            }
        }
    }

    public abstract MgComboBox getWorkstationComboBox();

    Workstation getSelectedWorkstation()
    {
        // The cast holds because initWorkstationComboBox and addAndroidWorkstationsIfNecessary add
        // only Workstation objects.
        return ( Workstation ) this.getWorkstationComboBox().getSelectedItem();
    }

    protected void makeTestSignature()
    {
        // Uses the PIN from the subclass, so each form decides which card PIN is tried.
        AutFiscalisationHelper.makeTestSignature( this.getSignatureCardPin() );
    }

    protected abstract String getSignatureCardPin();

    @Override
    public void addActionListener( ActionListener actionListener )
    {
        // Listeners are kept in JComponent's shared listenerList under the ActionListener key,
        // where fireActionPerformed looks them up.
        this.listenerList.add( ActionListener.class, actionListener );
    }

    public void removeActionListener( ActionListener actionListener )
    {
        this.listenerList.remove( ActionListener.class, actionListener );
    }

    protected void fireActionPerformed( String actionCommand )
    {
        // One event, with ACTION_FIRST as its id and the given command, is delivered to every
        // registered ActionListener.
        ActionEvent actionEvent = new ActionEvent( this, ActionEvent.ACTION_FIRST, actionCommand );

        for ( ActionListener actionListener : this.listenerList.getListeners( ActionListener.class ) )
        {
            actionListener.actionPerformed( actionEvent );
        }
    }

    /**
     * Issues a special receipt of the given type on a worker thread, with its own session, as the
     * selected workstation and the current user.
     */
    protected void issueSpecialReceiptOnWorkerThread( final SpecialInvoiceType type )
    {
        // Captured on the calling thread, then reloaded into the worker's own session below.
        final User user = User.currentUser();

        new Thread() {
            @Override
            public void run()
            {
                // Globals are per thread, so the new thread needs its own session, workstation and
                // user before the process runs.
                Globals globals = Globals.getThreadLocalInstance();
                Session session = HibernateUtils.createSession();

                try
                {
                    globals.setSession( session, false );
                    // Objects from the calling thread are reloaded into the new session so the
                    // process works only with entities attached to it.
                    globals.setWorkstation( HibernateUtils.loadInSession( session, IssueSpecialReceiptForm.this.getSelectedWorkstation() ) );
                    globals.setUser( HibernateUtils.loadInSession( session, user ) );

                    final IssueSpecialInvoiceProcess issueProcess = new IssueSpecialInvoiceProcess( IssueSpecialReceiptForm.this, session, type );
                    issueProcess.execute();
                }
                catch ( ValidationException e )
                {
                    // Only ValidationException is shown to the user; any other exception ends the
                    // thread once finally has closed the session.
                    IssueSpecialReceiptForm.this.onIssueStartReceiptError( e );
                }
                finally
                {
                    session.close();
                }
            }
        }.start();
    }

    /**
     * Uses the localized message as the dialog body and the plain message as its title.
     */
    protected void onIssueStartReceiptError( ValidationException e )
    {
        MgOptionPane.showMessageDialog(
            this,
            e.getLocalizedMessage(),
            e.getMessage(),
            MgOptionPane.MessageType.ERROR_MESSAGE
        );
    }
}

/*
 * Shows a set of mutually exclusive database clean-up options plus a date interval, and runs the
 * chosen option as a long-running task when the optimize button is pressed. The constructor builds
 * the grid of widgets, hides some options based on branding, party and user, and wires the
 * listeners. A click creates one status callback and one task, and hands the task to
 * LongRunningTaskUtils with mainPanel as the owner. The task's run method reads the selected radio
 * button and calls the matching DatabaseOptimizer method or fix class, feeding text back through
 * the callback. performAfterCompletion may chain a full inventory restore before the completion
 * message, and the form fires action events to listeners registered through the ActionComponent
 * methods.
 */
package si.quasara.blagajna.common.util;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.util.dbfixes.CompressIdsAndOrderNumbers;
import si.quasara.blagajna.common.util.dbfixes.DbFixRunner;
import si.quasara.blagajna.common.util.dbfixes.FullInventoryRestore;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.InterruptibleLongRunningTask;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.panel.JClose;

/**
 * A panel that also acts as an ActionComponent, so whatever hosts it can register for its action
 * events, such as the one built for the close button.
 */
public class OptimizeDatabaseSizeForm
        extends JPanel
        implements ActionComponent
{
    /**
     * Starts the selected optimization; its listener builds a fresh task on every click, so no
     * task state carries over between runs.
     */
    private MgButton optimizeButton;
    private MgRadioButton openCloseEventsMgRadioButton;
    private MgRadioButton workLogEventsMgRadioButton;
    private JClose closeButton;
    private JPanel mainPanel;
    /**
     * Supplies the interval passed to most DatabaseOptimizer calls; it is disabled while an option
     * that ignores the interval is selected.
     */
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgRadioButton amendCommentEventsMgRadioButton;
    /**
     * Read-only text area whose designer text is overwritten in the constructor with the localized
     * explanation.
     */
    private JTextPane explanationMgTextPane;
    private MgRadioButton compressIdsAndOrderMgRadioButton;
    private MgRadioButton removeGarbageOrderLinesRadioButton;
    private MgRadioButton usersTillsMgRadioButton;
    private MgRadioButton workLogModificationDataRadioButton;
    private MgRadioButton amendOrderLineEventsMgRadioButton;
    private MgRadioButton wipeInventoryEventsRadioButton;
    private MgRadioButton compressRepresentationDataRadioButton;
    private MgRadioButton wipeBankAccountFromReceivedInvoiceRadioButton;
    private MgRadioButton wipeCardEventsRadioButton;


    /**
     * The order matters: $$$setupUI$$$ must run first because every widget field is null until it
     * does, and the visibility and listener calls below dereference them.
     */
    public OptimizeDatabaseSizeForm()
    {
        $$$setupUI$$$();
        putClientProperty( "title" , I18n.i18n( "OptimizeDatabaseForm.Title" , "Optimize database form" ) );
        setBorder( AdvantikConstants.CONTENT_PANE_BORDER );
        // The layout built in $$$setupUI$$$ lives entirely inside mainPanel, so it has to be added
        // to this panel to be displayed.
        add( mainPanel );

        // On the MicroPos branding the user-tills and id-compression options are only visible to a
        // hardcoded user; on other brandings these two lines are skipped and both stay visible.
        if ( Branding.isMicroPos() )
        {
            usersTillsMgRadioButton.setVisible( User.currentUser().isHardcoded() );
            compressIdsAndOrderMgRadioButton.setVisible( User.currentUser().isHardcoded() );
        }

        // Inventory wiping and representation compression are shown only when the default party
        // answers isFerlinc() or the current user is hardcoded, on every branding. Hiding a button
        // keeps the user from picking it but does not deselect it.
        wipeInventoryEventsRadioButton.setVisible( Party.defaultParty().isFerlinc() || User.currentUser().isHardcoded() );
        compressRepresentationDataRadioButton.setVisible( Party.defaultParty().isFerlinc() || User.currentUser().isHardcoded() );

        explanationMgTextPane.setText( I18n.i18n( "OptimizeDatabaseSizeForm.Explanation" ,
                "POJASNILO: \n" +
                        "Podatki, ki se brišejo, so namenjeni samo za lastno evidenco. Po brisanju teh podatkov ni več mogoče povrniti. " +
                        "Nobena od spodnjih funkcij ne pobriše nobenih podatkov, ki bi bili pomembni za inšpekcijo, kot so npr. kontrolni " +
                        "trakovi, skladiščne kartice artiklov, podatki za izvoz za FURS ipd." ) );

        // Only these two options ignore the date interval: wipeInventoryEvents gets no interval
        // and CompressIdsAndOrderNumbers gets only the progress callback, so the chooser is greyed
        // out while either of them is selected.
        setDateIntervalDisablingListener( wipeInventoryEventsRadioButton );
        setDateIntervalDisablingListener( compressIdsAndOrderMgRadioButton );

        optimizeButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // One callback instance is shared by the task's run method, which writes status
                // into it, and getMajorText, which reads status back out, so the dialog shows
                // whatever text the optimizer reported last.
                final MyDatabaseOptimizerStatusCallback statusCallback = new MyDatabaseOptimizerStatusCallback();

                LongRunningTask longRunningTask = createLongRunningTask( statusCallback );

                // mainPanel is passed as the owner component; everything that happens next goes
                // through the LongRunningTask methods below.
                LongRunningTaskUtils.runTask( mainPanel , longRunningTask );
            }

            // The branch is picked once, when the task is created. Only the garbage-order-line
            // option gets an interruptible task whose interrupt stops the worker; every other
            // option runs a plain task that offers no stop hook.
            private LongRunningTask createLongRunningTask( final MyDatabaseOptimizerStatusCallback statusCallback )
            {
                if ( removeGarbageOrderLinesRadioButton.isSelected() )
                {
                    return new InterruptibleLongRunningTask()
                    {
                        // Created together with the task, so interrupt and run act on the same
                        // instance and stop() reaches the loop that run started.
                        private final RemoveGarbageOrderLines removeGarbageOrderLines = new RemoveGarbageOrderLines();

                        @Override
                        public void interrupt( SwingWorker swingWorker )
                        {
                            removeGarbageOrderLines.stop();
                        }

                        @Override
                        public void run( ProgressCallBack progressCallBack )
                        {
                            // The progress callback is stored here too, but the major text of this
                            // task is fixed and does not read the status.
                            statusCallback.setProgressCallBack( progressCallBack );
                            removeGarbageOrderLines.run( progressCallBack );
                        }

                        @Override
                        public String getTitle()
                        {
                            return I18n.i18n( "OptimizeDatabaseForm.LongRunningTaskTitle" , "Optimizing database..." );
                        }

                        @Override
                        public String getMajorText()
                        {
                            return I18n.i18n( "RemoveGarbageOrderLines.MajorText" ,
                                    "Removing old order lines that are not connected to anything" );
                        }

                        @Override
                        public String getMinorText()
                        {
                            return "";
                        }

                        @Override
                        public boolean isMinorTextVisible()
                        {
                            return true;
                        }

                        @Override
                        public void performAfterCompletion()
                        {
                            MgOptionPane.showMessageDialog( mainPanel , I18n.i18n( "OptimizeDatabaseForm.OptimizationDone" , "Optimization done!" ) );
                        }
                    };
                }
                else
                {
                    return new LongRunningTask()
                    {
                        // Set only by the inventory-wipe branch and read in
                        // performAfterCompletion; because each click builds a new task, it always
                        // starts out false.
                        boolean inventoryRestoreNeeded = false;

                        @Override
                        public void run( ProgressCallBack progressCallBack )
                        {
                            // This has to happen before any optimizer call, otherwise updateStatus
                            // would store text without forwarding it and the dialog would not
                            // refresh until the next update.
                            statusCallback.setProgressCallBack( progressCallBack );

                            // The selection is read when run executes, not when the button is
                            // clicked. The ButtonGroup keeps at most one option selected, so the
                            // first matching branch is the only one. If none matches, nothing runs
                            // and the completion message is still shown.
                            if ( openCloseEventsMgRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.optimizeOpenCloseEvents( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( amendCommentEventsMgRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.optimizeAmendCommentEvents( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( workLogEventsMgRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.optimizeWorkLogEvents( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( workLogModificationDataRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.removeWorkLogModificationData( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( usersTillsMgRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.optimizeUsersTills( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( compressIdsAndOrderMgRadioButton.isSelected() )
                            {
                                // Reports through the raw progress callback rather than
                                // statusCallback, so getMajorText keeps returning whatever status
                                // was stored before, which is null for a fresh task.
                                new CompressIdsAndOrderNumbers().run( progressCallBack );
                            }
                            else if ( amendOrderLineEventsMgRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.optimizeAmendOrderLineEvents( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( wipeInventoryEventsRadioButton.isSelected() )
                            {
                                // The only branch that returns a value. A true result means a full
                                // inventory restore has to run once the task has finished.
                                inventoryRestoreNeeded = DatabaseOptimizer.wipeInventoryEvents( statusCallback );
                            }
                            else if ( compressRepresentationDataRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.compressRepresentationData( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( wipeBankAccountFromReceivedInvoiceRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.wipeBankAccountDataFromReceivedInvoices( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                            else if ( wipeCardEventsRadioButton.isSelected() )
                            {
                                DatabaseOptimizer.wipeCardEvents( statusCallback , dateIntervalChooser.getDateTimeInterval() );
                            }
                        }

                        @Override
                        public String getTitle()
                        {
                            return I18n.i18n( "OptimizeDatabaseForm.LongRunningTaskTitle" , "Optimizing database..." );
                        }

                        @Override
                        public String getMajorText()
                        {
                            // Returns null until the optimizer calls updateStatus for the first
                            // time.
                            return statusCallback.getStatus();
                        }

                        @Override
                        public String getMinorText()
                        {
                            return "";
                        }

                        @Override
                        public boolean isMinorTextVisible()
                        {
                            return false;
                        }

                        @Override
                        public void performAfterCompletion()
                        {
                            // The restore runs before the completion dialog and uses this form as
                            // its parent component, so the user sees "done" only after the restore
                            // has been handed to DbFixRunner.
                            if ( inventoryRestoreNeeded )
                            {
                                DbFixRunner.runFix( OptimizeDatabaseSizeForm.this , new FullInventoryRestore() );
                            }

                            MgOptionPane.showMessageDialog( mainPanel , I18n.i18n( "OptimizeDatabaseForm.OptimizationDone" , "Optimization done!" ) );
                        }
                    };
                }
            }

            // Bridges DatabaseOptimizer status reports to the long-running-task dialog: the text
            // is kept for getMajorText and the progress callback is poked so the dialog can
            // redraw.
            class MyDatabaseOptimizerStatusCallback
                    implements DatabaseOptimizerStatusCallback
            {
                /**
                 * Last status text reported; stays null until the first updateStatus call.
                 */
                private String status;
                /**
                 * Null until the task's run method sets it; updates that arrive earlier only
                 * change the stored text.
                 */
                private ProgressCallBack progressCallBack;

                public void setProgressCallBack( ProgressCallBack progressCallBack )
                {
                    this.progressCallBack = progressCallBack;
                }

                public String getStatus()
                {
                    return status;
                }

                @Override
                public void updateStatus( String status )
                {
                    // The text is stored before the progress call, so a redraw triggered by
                    // updateProgress already reads the new text through getMajorText.
                    this.status = status;
                    if ( progressCallBack != null )
                    {
                        // A null argument is passed; the new text travels through getStatus rather
                        // than through this call.
                        progressCallBack.updateProgress( null );
                    }
                }
            }
        } );

        // The close button's events go through a ForwardingActionListener built from this form, a
        // true flag and the command "Close".
        closeButton.addActionListener( new ForwardingActionListener( this , true , "Close" ) );
    }

    /**
     * Turns the date chooser off when the given button becomes SELECTED and back on for any other
     * state change, such as DESELECTED when the user moves to another option.
     */
    private void setDateIntervalDisablingListener( MgRadioButton radioButton )
    {
        radioButton.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                dateIntervalChooser.setEnabled( e.getStateChange() != ItemEvent.SELECTED );
            }
        } );
    }

    /**
     * Stores listeners in the EventListenerList that JComponent provides, keyed by
     * ActionListener.class; registering the same listener twice makes it fire twice.
     */
    @Override
    public void addActionListener( ActionListener actionListener )
    {
        listenerList.add( ActionListener.class , actionListener );
    }

    public void removeActionListener( ActionListener actionListener )
    {
        listenerList.remove( ActionListener.class , actionListener );
    }

    /**
     * Builds one ACTION_PERFORMED event with this form as source and hands it to each registered
     * listener. getListeners returns an array copy in registration order, so a listener added or
     * removed during dispatch only counts from the next call on.
     */
    protected void fireActionPerformed( String actionCommand )
    {
        ActionEvent actionEvent = new ActionEvent( this , ActionEvent.ACTION_PERFORMED , actionCommand );

        for ( ActionListener actionListener : listenerList.getListeners( ActionListener.class ) )
        {
            actionListener.actionPerformed( actionEvent );
        }
    }

    /**
     * Builds the whole widget tree. The row argument of each GridConstraints sets the position,
     * not the order of creation: row 0 explanation, row 1 "For:" label and date chooser, rows 2 to
     * 13 the twelve options, row 14 the button panel spanning both columns.
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        // Fifteen rows by two columns; column 0 holds only the "For:" label, and every option sits
        // in column 1.
        mainPanel.setLayout( new GridLayoutManager( 15 , 2 , new Insets( 0 , 0 , 0 , 0 ) , -1 , -1 ) );
        openCloseEventsMgRadioButton = new MgRadioButton();
        // Only the open/close option gets setSelectedDefault(true); none of the other eleven
        // options does.
        openCloseEventsMgRadioButton.setSelectedDefault( true );
        openCloseEventsMgRadioButton.setText( "Open/close events" );
        // setZz_i18n is given the localization key for this label, next to the English text set on
        // the line above.
        openCloseEventsMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.OpenCloseEventsRadio" );
        mainPanel.add( openCloseEventsMgRadioButton , new GridConstraints( 2 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        workLogEventsMgRadioButton = new MgRadioButton();
        workLogEventsMgRadioButton.setText( "Work log events" );
        workLogEventsMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.WorkLogEventsRadio" );
        mainPanel.add( workLogEventsMgRadioButton , new GridConstraints( 3 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        final JPanel panel1 = new JPanel();
        panel1.setLayout( new GridLayoutManager( 1 , 2 , new Insets( 0 , 0 , 0 , 0 ) , -1 , -1 ) );
        // Nested one-row panel in the last row, spanning both columns, so the optimize and close
        // buttons sit side by side.
        mainPanel.add( panel1 , new GridConstraints( 14 , 0 , 1 , 2 , GridConstraints.ANCHOR_CENTER , GridConstraints.FILL_BOTH , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , null , null , null , 0 , false ) );
        optimizeButton = new MgButton();
        optimizeButton.setEnabled( true );
        optimizeButton.setText( "Optimize" );
        optimizeButton.setZz_i18n( "OptimizeDatabaseSizeForm.OptimizeButton" );
        panel1.add( optimizeButton , new GridConstraints( 0 , 0 , 1 , 1 , GridConstraints.ANCHOR_EAST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        closeButton = new JClose();
        // The close button uses fixed size policies in both directions, unlike the optimize
        // button, which may shrink or grow horizontally.
        panel1.add( closeButton , new GridConstraints( 0 , 1 , 1 , 1 , GridConstraints.ANCHOR_CENTER , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add( dateIntervalChooser , new GridConstraints( 1 , 1 , 1 , 1 , GridConstraints.ANCHOR_CENTER , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText( "For:" );
        mgLabel1.setZz_i18n( "OptimizeDatabaseSizeForm.ForLabel" );
        mainPanel.add( mgLabel1 , new GridConstraints( 1 , 0 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        amendCommentEventsMgRadioButton = new MgRadioButton();
        amendCommentEventsMgRadioButton.setText( "Amend comment events" );
        amendCommentEventsMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.AmendCommentEventsRadio" );
        mainPanel.add( amendCommentEventsMgRadioButton , new GridConstraints( 6 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        final JPanel panel2 = new JPanel();
        panel2.setLayout( new GridLayoutManager( 1 , 1 , new Insets( 0 , 0 , 0 , 0 ) , -1 , -1 ) );
        // The explanation gets its own nested panel in row 0, column 1, which can grow in both
        // directions.
        mainPanel.add( panel2 , new GridConstraints( 0 , 1 , 1 , 1 , GridConstraints.ANCHOR_CENTER , GridConstraints.FILL_BOTH , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , null , null , null , 0 , false ) );
        explanationMgTextPane = new JTextPane();
        explanationMgTextPane.setEditable( false );
        explanationMgTextPane.setEnabled( true );
        explanationMgTextPane.setOpaque( false );
        // The constructor replaces this text with the full localized explanation right after this
        // method returns.
        explanationMgTextPane.setText( "POJASNILO: ...\n" );
        // The preferred size of 150 by 50 together with WANT_GROW lets the explanation expand to
        // fit its long text.
        panel2.add( explanationMgTextPane , new GridConstraints( 0 , 0 , 1 , 1 , GridConstraints.ANCHOR_CENTER , GridConstraints.FILL_BOTH , GridConstraints.SIZEPOLICY_WANT_GROW , GridConstraints.SIZEPOLICY_WANT_GROW , null , new Dimension( 150 , 50 ) , null , 0 , false ) );
        compressIdsAndOrderMgRadioButton = new MgRadioButton();
        compressIdsAndOrderMgRadioButton.setText( "Compress ids and order numbers" );
        compressIdsAndOrderMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.compressIdsAndOrder" );
        mainPanel.add( compressIdsAndOrderMgRadioButton , new GridConstraints( 7 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        removeGarbageOrderLinesRadioButton = new MgRadioButton();
        removeGarbageOrderLinesRadioButton.setText( "Remove garbage order lines" );
        removeGarbageOrderLinesRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.removeGarbageOrderLines" );
        mainPanel.add( removeGarbageOrderLinesRadioButton , new GridConstraints( 8 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        usersTillsMgRadioButton = new MgRadioButton();
        usersTillsMgRadioButton.setText( "Users tills" );
        usersTillsMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.UsersTillsRadio" );
        mainPanel.add( usersTillsMgRadioButton , new GridConstraints( 5 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        workLogModificationDataRadioButton = new MgRadioButton();
        workLogModificationDataRadioButton.setText( "Remove work log modification data" );
        workLogModificationDataRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.WorkLogModifiedFields" );
        mainPanel.add( workLogModificationDataRadioButton , new GridConstraints( 4 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        amendOrderLineEventsMgRadioButton = new MgRadioButton();
        amendOrderLineEventsMgRadioButton.setText( "Amend order line events" );
        amendOrderLineEventsMgRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.AmendOrderLineEventsRadio" );
        mainPanel.add( amendOrderLineEventsMgRadioButton , new GridConstraints( 9 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        wipeInventoryEventsRadioButton = new MgRadioButton();
        wipeInventoryEventsRadioButton.setText( "Wipe all inventory events before last inventory" );
        wipeInventoryEventsRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.WipeInventoryEventsRadio" );
        mainPanel.add( wipeInventoryEventsRadioButton , new GridConstraints( 10 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        compressRepresentationDataRadioButton = new MgRadioButton();
        compressRepresentationDataRadioButton.setText( "Compress representation data" );
        compressRepresentationDataRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.CompressRepresentationDataRadio" );
        mainPanel.add( compressRepresentationDataRadioButton , new GridConstraints( 11 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        wipeBankAccountFromReceivedInvoiceRadioButton = new MgRadioButton();
        wipeBankAccountFromReceivedInvoiceRadioButton.setText( "Wipe bank account data from received invoices" );
        wipeBankAccountFromReceivedInvoiceRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.WipeBankAccountsRadio" );
        mainPanel.add( wipeBankAccountFromReceivedInvoiceRadioButton , new GridConstraints( 12 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        wipeCardEventsRadioButton = new MgRadioButton();
        wipeCardEventsRadioButton.setText( "Wipe card events" );
        wipeCardEventsRadioButton.setZz_i18n( "OptimizeDatabaseSizeForm.WipeCardEventsRadio" );
        mainPanel.add( wipeCardEventsRadioButton , new GridConstraints( 13 , 1 , 1 , 1 , GridConstraints.ANCHOR_WEST , GridConstraints.FILL_NONE , GridConstraints.SIZEPOLICY_FIXED , GridConstraints.SIZEPOLICY_FIXED , null , null , null , 0 , false ) );
        // All twelve option buttons are in this single group, which is what guarantees the run
        // method's else-if chain sees at most one selected option.
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add( workLogEventsMgRadioButton );
        buttonGroup.add( openCloseEventsMgRadioButton );
        buttonGroup.add( amendCommentEventsMgRadioButton );
        buttonGroup.add( compressIdsAndOrderMgRadioButton );
        buttonGroup.add( removeGarbageOrderLinesRadioButton );
        buttonGroup.add( usersTillsMgRadioButton );
        buttonGroup.add( workLogModificationDataRadioButton );
        buttonGroup.add( amendOrderLineEventsMgRadioButton );
        buttonGroup.add( wipeInventoryEventsRadioButton );
        buttonGroup.add( compressRepresentationDataRadioButton );
        buttonGroup.add( wipeBankAccountFromReceivedInvoiceRadioButton );
        buttonGroup.add( wipeCardEventsRadioButton );
    }

    /**
     * Gives access to the designer-built content panel, the same mainPanel that the constructor
     * adds to this form.
     */
    public JComponent $$$getRootComponent$$$()
    {
        return mainPanel;
    }
}

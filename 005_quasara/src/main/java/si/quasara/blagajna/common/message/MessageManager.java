/*
 * Gathers new-message broadcasts into a list of unread texts and tells registered listeners
 * whether any remain. Messages are collected only after getInstance has first been called, because
 * the constructor is what subscribes to the broadcasting system. Each accepted message is
 * appended, and then every listener is told the pending status. showUnread builds a form from the
 * list, empties the list, reports that nothing is pending, and then opens a dialog with the form.
 */
package si.quasara.blagajna.common.message;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.message.gui.UnreadMessagesForm;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.i18n.I18n;

public class MessageManager {
    private static MessageManager instance;

    private EventListenerList listeners = new EventListenerList();
    /**
     * Message texts received but not yet shown, in arrival order.
     */
    private List<String> unreadMessages = new ArrayList<String>();
    private BroadcastListener broadcastListener = new BroadcastListener() {
        public void eventReceived(BroadcastEvent event) {
            // New-message events of this workstation are queued, and on the workstation that runs
            // the Android service also those its handhelds send; their data must be a String.
            if (event.getType().equals(BroadcastEventType.NEW_MESSAGE) && (event.isMine()
                    || Application.isAndroidService() && event.getWorkstation().getWorkstationType() == WorkstationType.ANDROID)) {
                handleNewMessage((String) event.getData());
            }
        }
    };

    private MessageManager() {
        BroadcastingSystem.getInstance().addListener(broadcastListener);
    }

    /**
     * Creates the instance on the first call, and that construction also subscribes to broadcasts.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }

        return instance;
    }

    public void addListener(MessageListener listener) {
        listeners.add(MessageListener.class, listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(MessageListener.class, listener);
    }

    /**
     * Runs on the caller's thread while this manager's lock is held, so each listener sees the
     * status after the change that triggered the call.
     */
    private synchronized void notifyListeners() {
        for (MessageListener listener : listeners.getListeners(MessageListener.class)) {
            listener.handleMessagesStatus(hasPendingMessages());
        }
    }

    private synchronized boolean hasPendingMessages() {
        return !unreadMessages.isEmpty();
    }

    private synchronized void handleNewMessage(String message) {
        unreadMessages.add(message);

        notifyListeners();
    }

    /**
     * Listeners are told the list is empty before the dialog opens, so their indicators clear even
     * while the messages are on screen.
     */
    public synchronized void showUnread(JComponent owner) {
        UnreadMessagesForm form = new UnreadMessagesForm(unreadMessages);

        unreadMessages.clear();

        notifyListeners();

        MgDialog dialog = new MgDialog(owner, I18n.i18n("Messages.Title", "Messages"), form);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }
}

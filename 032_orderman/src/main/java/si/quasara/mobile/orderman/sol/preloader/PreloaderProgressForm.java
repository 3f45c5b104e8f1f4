/*
 * Draws a popup progress dialog on the device through the state machine's frontend commands: a
 * title, a text label and a progress bar at four fixed widget addresses. The form is created
 * lazily on the first call of any public method and destroyed by dispose, which resets the flag so
 * the next call builds it again.
 */
package si.quasara.mobile.orderman.sol.preloader;

import si.quasara.blagajna.common.I18n;
import si.quasara.mobile.orderman.sol.OrdermanSolStateMachine;
import si.quasara.mobile.orderman.sol.protocol.commands.FrontendCommand;
import si.quasara.mobile.orderman.sol.protocol.types.FormType;
import si.quasara.mobile.orderman.sol.protocol.types.WidgetType;

public class PreloaderProgressForm {
    
    /**
     * Fixed addresses mean only one of these forms can exist on the device at a time.
     */
    private static final int FORM_ADDRESS = 0xFFFC;
    private static final int TITLE_ADDRESS = 0xFFFD;
    private static final int LABEL_ADDRESS = 0xFFFE;
    private static final int PROGRESS_BAR_ADDRESS = 0xFFFF;
    
    private boolean created = false;

    private void createIfNeeded() {
        if (!created) {
            createFormOnOrderman();
        }
    }
    
    private void createFormOnOrderman() {
        OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
        orderman.send(FrontendCommand.createForm(FORM_ADDRESS, FormType.POPUP_FORM, "PreloaderProgressForm"));
        orderman.send(FrontendCommand.createWidget(FORM_ADDRESS, TITLE_ADDRESS, WidgetType.LABEL, null));
        orderman.send(FrontendCommand.createWidget(FORM_ADDRESS, LABEL_ADDRESS, WidgetType.LABEL, null));
        orderman.send(FrontendCommand.createWidget(FORM_ADDRESS, PROGRESS_BAR_ADDRESS, WidgetType.PROGRESS_BAR, null));

        // Form placed at (0,120), 272 by 220; each widget starts at x 10 with width 252, leaving a
        // margin of 10 on both sides, and the rows sit at y 10, 45 and 80, each 25 high with 10
        // between them.
        orderman.send(FrontendCommand.setLocation(FORM_ADDRESS, 0, 120));
        orderman.send(FrontendCommand.setSize(FORM_ADDRESS, 272, 220));

        orderman.send(FrontendCommand.setLocation(TITLE_ADDRESS, 10, 10));
        orderman.send(FrontendCommand.setSize(TITLE_ADDRESS, 252, 25));
        orderman.send(FrontendCommand.setText(TITLE_ADDRESS, I18n.i18n("Orderman.Preloader.Loading", "Loading data...")));

        orderman.send(FrontendCommand.setLocation(LABEL_ADDRESS, 10, 45));
        orderman.send(FrontendCommand.setSize(LABEL_ADDRESS, 252, 25));

        orderman.send(FrontendCommand.setLocation(PROGRESS_BAR_ADDRESS, 10, 80));
        orderman.send(FrontendCommand.setSize(PROGRESS_BAR_ADDRESS, 252, 25));
        
        // Set only after every command is sent, so an exception midway makes the next call resend
        // the whole form.
        created = true;
    }

    public void setProgress(int percentage) {
        createIfNeeded();
        OrdermanSolStateMachine.getInstance().send(FrontendCommand.setProgressBarValue(PROGRESS_BAR_ADDRESS, percentage));
    }
    
    public void setVisible(boolean visible) {
        createIfNeeded();
        OrdermanSolStateMachine.getInstance().send(FrontendCommand.show(FORM_ADDRESS, visible));
    }
    
    public void dispose() {
        createIfNeeded();
        // Hidden before it is destroyed; created is reset so a later setText or setProgress
        // recreates the form.
        setVisible(false);
        OrdermanSolStateMachine.getInstance().send(FrontendCommand.destroy(FORM_ADDRESS));
        created = false;
    }

    public void setText(String text) {
        createIfNeeded();
        OrdermanSolStateMachine.getInstance().send(FrontendCommand.setText(LABEL_ADDRESS, text));
    }
}

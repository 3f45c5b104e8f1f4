/*
 * Popup that shows a per-second countdown while the device is blocked, then hides itself.
 * showBlocked holds the calling thread for the whole countdown.
 */
package si.quasara.mobile.orderman.sol.preloader;

import si.quasara.mobile.orderman.sol.protocol.types.TextAlignment;
import si.quasara.mobile.orderman.sol.toolkit.widgets.Label;
import si.quasara.mobile.orderman.sol.toolkit.widgets.PopupForm;

public class DeviceBlockedForm extends PopupForm
{
    public static final int WIDTH = 260;
    public static final int HEIGHT = 139;

    private Label label;
    
    @Override
    protected void createFormAndComponents()
    {
        create();
        
        setPosition(6, 170);
        setSize(WIDTH, HEIGHT);
        
        createChild(label);
        label.setTextAlignment(TextAlignment.CENTER);
        label.setPosition(0, 30);
        label.setSize(WIDTH, 80);
    }

    @Override
    protected void initFormAndComponents()
    {
    }

    public void showBlocked(int secondsToBlock)
    {
        // Zero means no block, so the form is never shown.
        if (secondsToBlock == 0) return;
        
        show();
        
        // The loop runs secondsToBlock + 1 times: for 3 it shows 3, 2, 1, 0, taking about four
        // seconds.
        while (secondsToBlock >= 0)
        {
            label.setText("Naprava blokirana!\r"
                    + "\rPo\u010dakajte " + secondsToBlock + " sekund.");
            
            // flush is called before the one-second sleep, so each count is pushed out while the
            // thread waits.
            flush();
            sleep1Second();
            
            secondsToBlock--;
        }
        
        hide();
    }

    private void sleep1Second()
    {
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
        }
    }
}

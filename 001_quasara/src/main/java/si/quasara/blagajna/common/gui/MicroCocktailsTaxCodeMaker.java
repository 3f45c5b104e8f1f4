package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Stand-in for the vendor's tool that calculates MicroCocktail tax codes. That calculation is a licence key
 * maker, which this build does not include: the form only says so and closes, telling its action
 * listeners with the command "Close".
 */
public class MicroCocktailsTaxCodeMaker extends JPanel {

    public MicroCocktailsTaxCodeMaker() {
        super(new BorderLayout(10, 10));
        add(new MgLabel(I18n.i18n("MicroCocktailsTaxCodeMaker.NotAvailable", "Calculating MicroCocktail tax codes is not available in this build.")), BorderLayout.CENTER);
        MgButton closeButton = new MgButton(I18n.i18n("MicroCocktailsTaxCodeMaker.CloseButton", "Close"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ActionEvent event = new ActionEvent(MicroCocktailsTaxCodeMaker.this, ActionEvent.ACTION_PERFORMED, "Close");
                for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                    listener.actionPerformed(event);
                }
            }
        });
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(closeButton);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }
}

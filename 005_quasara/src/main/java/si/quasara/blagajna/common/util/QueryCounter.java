/*
 * Shows a small window with the query count kept by the Hibernate interceptor, plus a button that
 * resets it. The constructor requires HibernateUtils.getInterceptor() to be a
 * QueryCountingMgInterceptor; with any other interceptor the casts throw ClassCastException.
 */
package si.quasara.blagajna.common.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.QueryCountingMgInterceptor;

public class QueryCounter extends JFrame {

    public QueryCounter() {
        super("Query counter");
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Query count: "), BorderLayout.WEST);
        // Declared final so the anonymous listener below can update it.
        final JLabel countLabel = new JLabel("0");
        panel.add(countLabel, BorderLayout.CENTER);
        final JButton button = new JButton("Reset");
        panel.add(button, BorderLayout.EAST);
        // Reset only clears the interceptor's counter. The label is not touched here and shows
        // whatever the interceptor next reports to its listeners.
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((QueryCountingMgInterceptor) HibernateUtils.getInterceptor()).resetQueryCount();
            }
        });
        ((QueryCountingMgInterceptor) HibernateUtils.getInterceptor()).addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The count is read again from the interceptor each time it fires, not taken from
                // the event.
                countLabel.setText("" + ((QueryCountingMgInterceptor) HibernateUtils.getInterceptor()).getQueryCount());
            }
        });
        setContentPane(panel);
        setSize(100, 30);
    }
}

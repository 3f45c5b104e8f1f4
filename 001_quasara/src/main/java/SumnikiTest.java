/*
 * Shows a window whose title holds Slovenian accented letters and which contains a single text
 * field. Pressing Enter in the field opens a message dialog.
 */
import java.awt.FlowLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SumnikiTest extends JFrame {

	public SumnikiTest() throws HeadlessException {
		super ("Šumniki test");
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		final JTextField textField = new JTextField(30);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// An empty 100-pixel border on every side gives the window room around the field.
		panel.setBorder(BorderFactory.createEmptyBorder(100,100,100,100));
		panel.add(textField);
		setContentPane(panel);
		// A JTextField fires its action event when Enter is pressed, which shows a dialog centred
		// on the field.
		textField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(textField, "Test message");
			}
		});
	}

	public static void main(String[] args) {
		SumnikiTest sumnikiTest = new SumnikiTest();
		// pack sizes the frame to its preferred size, which includes the padding, before the frame
		// is shown.
		sumnikiTest.pack();
		sumnikiTest.setVisible(true);
	}

}

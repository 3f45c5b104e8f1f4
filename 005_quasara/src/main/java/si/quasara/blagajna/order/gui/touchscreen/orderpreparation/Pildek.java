/*
 * Renders one preparation print as a white card with a grey border that holds a top-aligned HTML
 * label. The print's raw printer text becomes HTML: line breaks turn into <br>, the printer
 * model's formatting command sequences turn into bold, underline and font-size tags, and
 * device-only commands such as cuts, buzzer, drawer and line feeds are removed.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderpreparation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.UnsupportedEncodingException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import si.quasara.blagajna.order.OrderPreparationPrintUtils.PreparationPrint;
import si.quasara.common.draftprint.DraftPrinterCommand;
import si.quasara.common.draftprint.DraftPrinterModel;

public class Pildek extends JPanel {

	public Pildek(PreparationPrint preparationPrint) {
		super(new BorderLayout());
		setOpaque(true);
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		setBackground(Color.WHITE);
		
		JLabel textArea = new JLabel(convertToHtml(preparationPrint));
		textArea.setVerticalAlignment(JLabel.TOP);
		textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(textArea);
	}
	
	private String convertToHtml(PreparationPrint preparationPrint) {
		// Command sequences depend on the printer model of the preparation printer's system
		// printer, so the same print can need different replacements on different printers.
		DraftPrinterModel printerModel = DraftPrinterModel.getPrinterModel(preparationPrint.getOrderPreparationPrinter().getSystemPrinter());
		// Trimming before replacing newlines keeps leading and trailing blank lines from turning
		// into empty <br> tags.
		String text = preparationPrint.getAsString().trim().replace("\n", "<br>");

		text = handleCommand(text, printerModel, DraftPrinterCommand.BOLD_ON, "<b>");
		text = handleCommand(text, printerModel, DraftPrinterCommand.BOLD_OFF, "</b>");
		text = handleCommand(text, printerModel, DraftPrinterCommand.UNDERLINE_ON, "<u>");
		text = handleCommand(text, printerModel, DraftPrinterCommand.UNDERLINE_OFF, "</u>");
		// Both size commands open a font tag and SIZE_SINGLE closes it, so text between a size
		// command and the next single-size command is enlarged.
		text = handleCommand(text, printerModel, DraftPrinterCommand.SIZE_TRIPLE, "<font style='font-size: 30px'>");
		text = handleCommand(text, printerModel, DraftPrinterCommand.SIZE_DOUBLE, "<font style='font-size: 20px'>");
		text = handleCommand(text, printerModel, DraftPrinterCommand.SIZE_SINGLE, "</font>");
		
		// An empty replacement strips commands that have no visual meaning on screen.
		text = handleCommand(text, printerModel, DraftPrinterCommand.CUT_FULL, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.CUT_PARTIAL, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.SOUND_BUZZER, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.OPEN_DRAWER, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.SELECT_CP852, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.LF2, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.LF3, "");
		text = handleCommand(text, printerModel, DraftPrinterCommand.LF5, "");
		// The html prefix makes JLabel render the text as HTML, with a 10px base font for
		// unformatted text.
		return "<html><font style='font-size: 10px;'>" + text.trim();
	}

	private String handleCommand(String text, DraftPrinterModel printerModel, DraftPrinterCommand command, String html) {
		try {
			// The command bytes are decoded as ASCII so they can be matched as characters in the
			// text; the checked encoding exception is rethrown unchecked.
			return text.replace(new String(printerModel.getCommand(command), "ascii"), html);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}

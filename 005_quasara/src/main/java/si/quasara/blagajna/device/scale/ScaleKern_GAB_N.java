/*
 * Reads a gross weight in grams from a Kern GAB-N scale over a serial port, using a text line
 * protocol. init must run first: it applies the "weightscale" port settings from the
 * configuration, then opens a PrintWriter and an InputStream on the port, which every later call
 * shares. Each weighing sends the read command, collects what the scale returns within a 100 ms
 * receive timeout, keeps the last trimmed line and parses it in createResult. An unstable, empty
 * or unparsable reply gives a null Result; an IOException goes to handleException and is rethrown
 * unchecked.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.UserException;
import si.quasara.common.data.ComPortParameters;

/**
 * Weight scale Kern GAB-N
 * 
 */
public class ScaleKern_GAB_N extends SerialPortScale {

	private static final Logger LOG = Logger.getLogger(ScaleKern_GAB_N.class);
	
    private static final String CMD_SET_UNIT_GRAMS = "M21 1 0";
    private static final String CMD_SET_UNIT_KILOGRAMS = "M21 0 1";

    private static final String RESPONSE_UNIT_SET_SUCCESSFULLY = "M21 A";

    /**
     * Sent followed by CR LF; a subclass can send a different command by overriding
     * getReadCommand.
     */
    private static final String CMD_READ_WEIGHT = "SU";

	private PrintWriter out;
	private InputStream in;

	
	protected void init(SerialPort serialPort) throws TooManyListenersException, IOException {
		configureSerialPort();
		initStreams();
	}
	
	public Result getGrossWeightInGrams(String productName, Money grossUnitPrice, int tareWeightGrams) {
        try {
        	// Any exception other than IOException, including parse-free failures inside the read,
        	// is wrapped in a UserException with a translated message.
        	return readWeightFromSerialPort();
        } catch (IOException e) {
    		handleException(e);
    		throw new RuntimeException(e);
        } catch (Exception e) {
        	throw new UserException(e, I18n.i18n("WeightScale.Exception", "Communication with the weight scale failed."));
        }
	}

	private void configureSerialPort() throws IOException {
		try {
			ComPortParameters comPortParameters = ComPortParameters.create(Configuration.getProperties(), "weightscale");
			comPortParameters.configureComPort(serialPort);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not set COM port parameters", e);
		}
	}

	private void initStreams() throws IOException {
		out = new PrintWriter(serialPort.getOutputStream());
		in = serialPort.getInputStream();
	}

	private Result readWeightFromSerialPort() throws IOException {
        // 100 is the receive timeout in milliseconds; the read loop below ends when in.read()
        // returns -1 under this timeout.
        String response = writeAndRead(getReadCommand(), 100);
        return createResult(response);
    }

	protected String getReadCommand() {
		return CMD_READ_WEIGHT;
	}
    
    private String writeAndRead(String command, int readTimeout) throws IOException {
        enableReceiveTimeout(readTimeout);
        write(command);
        return readSingleLine();
    }
    
    private void enableReceiveTimeout(int readTimeout) throws IOException {
        try {
            serialPort.enableReceiveTimeout(readTimeout);
        } catch (UnsupportedCommOperationException e) {
            throw new IOException("Could not enable receive timeout", e);
        }
    }
    
    private String readSingleLine() throws IOException {
    	String completeResponse = readEverything();
    	String lastLine = getLastLine(completeResponse);
    	lastLine = lastLine.trim();
    	// An empty reply becomes null, which createResult turns into a null Result rather than an
    	// exception.
    	return lastLine.isEmpty() ? null : lastLine;
    }
    
    private String readEverything() throws IOException {
        StringBuilder sbuf = new StringBuilder();
        int ch;
        while ((ch = in.read()) != -1) {
            sbuf.append((char) ch);
        }
        String completeResponse = sbuf.toString().trim();
        LOG.info("Received: " + completeResponse);
        return completeResponse;
    }

    private String getLastLine(String completeResponse) {
		// With no newline, lastIndexOf gives -1, so the whole string is kept.
		return completeResponse.substring(completeResponse.lastIndexOf('\n') + 1);
	}

	private void write(String command) {
        LOG.info("Writing: " + command);
        out.print(command + "\r\n");
        out.flush();
    }

	protected Result createResult(String response) {
		if (response == null) {
			return null;
		}
		// Splits on runs of spaces, so "ST,G      430 g" gives the tokens "ST,G", "430" and "g",
		// and the headers "ST" and "G".
		String[] tokens = response.split("[ ]+");
		if (tokens.length < 2) {
			return null;
		}
		String[] headers = tokens[0].split(",");
		// A first header of "US" returns null, and so does a first token without a comma.
		if (headers.length >= 2 && !headers[0].equals("US")) { // unstable
			try {
				String amountAndUnit = tokens[1];
				if (amountAndUnit.endsWith("kg")) {
					// Amount joined to the unit: "1.250kg" yields 1.250 × 1000 = 1250 g, and
					// intValue drops any fraction of a gram.
					String amount = amountAndUnit.substring(0, amountAndUnit.length() - 2);
					return new Result((new BigDecimal(amount)).multiply(new BigDecimal(1000)).intValue());
				} else { // format {amount, unit}
					if (tokens.length == 3) {
						String amount = tokens[1];
						String unit = tokens[2];
						if ("g".equals(unit)) {
							// The gram amount must be an integer: "430" gives 430, while "430.5"
							// throws and is caught below, returning null.
							return new Result(Integer.valueOf(amount));
						} else if ("kg".equals(unit)) {
							return new Result((new BigDecimal(amount)).multiply(new BigDecimal(1000)).intValue());
						}
					}
				}
				LOG.warn("Could not parse response from weight scale: " + response);
				return null;
			} catch (Exception e) {
				LOG.warn("Could not parse response from weight scale: " + response, e);
				return null;
			}
		} else {
			return null;
		}
	}
	
	// main method for testing
	public static void main(String[] args) {
		// Exercises only the parser, with no port opened; prints 430.
		ScaleKern_GAB_N scale = new ScaleKern_GAB_N();
		Result result = scale.createResult("ST,G      430 g");
		System.out.println("result.getGrossWeightInGrams() = " + result.getGrossWeightInGrams());
	}

}

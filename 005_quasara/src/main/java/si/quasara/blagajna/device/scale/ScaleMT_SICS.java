/*
 * Drives a scale over a serial port by sending text commands and reading back one reply line. The
 * base class opens the port and stores it in serialPort before calling init, which applies the
 * configured port parameters and then opens the writer and input stream. Each weight request
 * writes SU plus CR LF with a 100 ms receive timeout and reads whatever the port returns. It keeps
 * the last non-blank line and turns it into a gram Result, or null when the reply is missing or
 * not recognised. resetScale uses the same write-and-read path with a longer timeout.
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
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.data.ComPortParameters;

/**
 * Driver za vago:
 * MT-SICS: Mettler Toledo Standard Interface Command Set
 */
public class ScaleMT_SICS extends SerialPortScale {

	private static final Logger LOG = Logger.getLogger(ScaleMT_SICS.class);
	
	private static final String CMD_SET_UNIT_GRAMS = "M21 1 0";
	private static final String CMD_SET_UNIT_KILOGRAMS = "M21 0 1";
	private static final String RESPONSE_UNIT_SET_SUCCESSFULLY = "M21 A";
	private static final String CMD_READ_WEIGHT = "SU";
	
	private PrintWriter out;
	private InputStream in;

	@Override
	protected void init(SerialPort serialPort) throws TooManyListenersException, IOException {
		configureSerialPort();
		initStreams();
	}

	@Override
	public Result getGrossWeightInGrams(String productName, Money grossUnitPrice, int tareWeightGrams)
	{
		try {
			return readWeightFromSerialPort();
		} catch (IOException e) {
			// handleException always throws a UserException, so the RuntimeException below is
			// never reached; it only ends the catch branch with a throw.
			handleException(e);
			throw new RuntimeException(e);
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

	private void initStreams() throws IOException
	{
		out = new PrintWriter(serialPort.getOutputStream());
		in = serialPort.getInputStream();
	}

	private Result readWeightFromSerialPort() throws IOException
	{
		String response = writeAndRead(CMD_READ_WEIGHT, 100);
		return createResult(response);
	}
	
	private Result createResult(String response)
	{
		if (response == null) return null;
		String[] tokens = response.split("[ ]+");
		// A reply is accepted only if it has at least four space-separated tokens and the first or
		// second token is S; e.g. "S S 12.5 g" gives amount 12.5 and unit g, which becomes 12.
		if (tokens.length < 4 || (!tokens[0].equals("S") && !tokens[1].equals("S"))) return null;
		String amount = tokens[2];
		String unit = tokens[3];
		return createResult(amount, unit);
	}
	
	private Result createResult(String amount, String unit)
	{
		if ("g".equals(unit)){
			// Grams may come with a fraction, which is dropped: "12.5" becomes 12.
			return new Result(new BigDecimal(amount).intValue());
		}else if ("kg".equals(unit)){
			// Kilograms are scaled to grams and then truncated: 0.1234 kg gives 123.4, then 123.
			return new Result(new BigDecimal(amount).multiply(new BigDecimal(1000)).intValue());
		}else{
			return null;
		}
	}
	
	private String writeAndRead(String command, int readTimeout) throws IOException
	{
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
	
	private String readSingleLine() throws IOException
	{
		String completeResponse = readEverything();
		// Keeps only the text after the last LF; with no LF, lastIndexOf gives -1 and the whole
		// reply is kept.
		String lastLine = getLastLine(completeResponse);
		lastLine = lastLine.trim();
		return lastLine.isEmpty() ? null : lastLine;
	}

	private String readEverything() throws IOException
	{
		StringBuilder sbuf = new StringBuilder();
		int ch;
		// Reads until read returns -1, so how much is collected depends on the receive timeout set
		// just before the command.
		while((ch = in.read()) != -1){
			sbuf.append((char) ch);
		}
		String completeResponse = sbuf.toString().trim();
		LOG.info("Received: " + completeResponse);
		return completeResponse;
	}

	private String getLastLine(String completeResponse) {
		return completeResponse.substring(completeResponse.lastIndexOf(10) + 1);
	}
	
	private void write(String command)
	{
		LOG.info("Writing: " + command);
		out.print(command + "\r\n");
		out.flush();
	}

	public boolean resetScale() {
		try {
			// A reset counts as successful only when the reply line starts with IA; the 7000 ms
			// timeout gives the scale longer to answer than a weight read.
			String response = writeAndRead("RST", 7000);
			if (response == null || !response.startsWith("IA")) {
				LOG.error("Weightscale reset was not succesfull.");
				return false;
			}
			return true;
		} catch (IOException e) {
			LOG.error(e.getLocalizedMessage(), e);
			LOG.error("Error resetting Weightscale.");
			return false;
		}
		
	}

}

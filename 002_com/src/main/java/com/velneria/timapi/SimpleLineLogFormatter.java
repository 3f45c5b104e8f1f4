package com.velneria.timapi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log record on one line: time, level, logger and message, followed by the stack trace
 * of a logged exception.
 */
public class SimpleLineLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder line = new StringBuilder();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		line.append(' ').append(record.getLevel().getName());
		line.append(' ').append(record.getLoggerName());
		line.append(": ").append(formatMessage(record));
		line.append(System.lineSeparator());
		if (record.getThrown() != null) {
			StringWriter stackTrace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(stackTrace));
			line.append(stackTrace);
		}
		return line.toString();
	}
}

package com.velneria.timapi;

/**
 * The completion of an asynchronous request: the terminal it ran on and, when it failed, the
 * exception (null on success).
 */
public class TimEvent {

	private final Terminal terminal;
	private final TimException exception;

	public TimEvent(Terminal terminal, TimException exception) {
		this.terminal = terminal;
		this.exception = exception;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public TimException getException() {
		return exception;
	}
}

package fr.unice.bioinfo.util;

import java.util.EventObject;

/**
 * A progress message of a reader, sent to its OwlParsingListeners.
 */
public class OwlParsingEvent extends EventObject {

	private final String message;

	public OwlParsingEvent(Object source, String message) {
		super(source);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}

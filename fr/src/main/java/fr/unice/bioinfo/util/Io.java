/*
 * Opens and reads text files for callers that treat any I/O failure as fatal: both methods log the
 * error and end the JVM with status 1.
 */
package fr.unice.bioinfo.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Io {
	private static Log log = LogFactory.getLog(Io.class);

	public static BufferedReader initReader(String fileName) {
		try {
			return new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException e) {
			log.fatal("file not found : " + fileName);
			System.exit(1);
		}
		return null;
	}

	/**
	 * Returns null at end of stream, as readLine does.
	 */
	public static String readNextImportStmt(BufferedReader in, String fileName) {
		try {
			return in.readLine();
		} catch (IOException e) {
			log.fatal("Unable to read a line on " + fileName);
			System.exit(1);
		}
		return null;
	}
}

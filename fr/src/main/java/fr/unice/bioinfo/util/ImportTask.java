/*
 * Loads a whitespace-separated list of ontology files into the database through one of three
 * SWReader subclasses, chosen by the inference and import flags. main reads its settings from
 * system properties, may open an append-mode statistics file, and calls the three-argument
 * importFiles, which wraps the four-argument one in a default Hibernate session. Registered
 * parsing listeners are attached to the chosen reader only for the length of the load. The static
 * fields are shared across the JVM: inputFile and startTime feed printStats, and statWriter is
 * closed at the end of each import.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportTask {

	private static Log log = LogFactory.getLog(ImportTask.class);

	/**
	 * Statement count reported by printStats; nothing in this class increments it, and the
	 * per-file counts summed in importFiles are kept apart from it.
	 */
	public static int totalStatements = 0;

	public static PrintWriter statWriter = null;

	private static String inputFile = null;

	public static int statFreq = 10000;

	private static long startTime = 0;
	
	/**
	 * Because this is a set, registering the same listener twice keeps one copy.
	 */
	Set<OwlParsingListener> 	owlParsingListeners = new HashSet<OwlParsingListener>();

	public static void main(String[] args) throws AllontoException {
		boolean processImports = "true".equalsIgnoreCase(System.getProperty(
				"PROCESS_IMPORTS", "false"));
		boolean useInference = "true".equalsIgnoreCase(System.getProperty(
				"USE_INFERENCE", "false"));
		String files = System.getProperty("INPUT_FILES");
		String statFile = System.getProperty("STAT_FILE");
		// If the statistics file cannot be opened, the error is printed, statWriter stays null,
		// and the import runs without statistics.
		if (statFile != null && statFile.length() > 0)
			try {
				statWriter = new PrintWriter(new BufferedWriter(
						new FileWriter(statFile, true)));
			} catch (IOException e) {
				e.printStackTrace();
			}

		statFreq = Integer.parseInt(System.getProperty("STAT_FREQ", "10000"));

		new ImportTask().importFiles(files, useInference, processImports);
	}

	/**
	 * A failure to open the session is only printed, and the import is still attempted; the
	 * Configuration passed on is null, so each reader gets its plain parse overload.
	 */
	public void importFiles(String files, boolean useInference,
			boolean processImports) throws AllontoException {
		try {
			HibernateUtil.createDefaultSession();
		} catch (HibernateException he) {
			he.printStackTrace();
		}
		importFiles(files, null, useInference, processImports);
		try {
			HibernateUtil.closeSession();
			log.info("done...");
		} catch (HibernateException he) {
			he.printStackTrace();
		}
	}

	public void importFiles(String files,
			Configuration configuration, boolean useInference,
			boolean processImports) throws AllontoException {
		startTime = System.currentTimeMillis();

		// Set before any reader is created, so code that looks up this property during parsing
		// sees the persistent factory class name.
		System.setProperty("fr.unice.bioinfo.allonto.datamodel.ResourceFactory",
						"fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory");

		int nbStatements = 0;

		// useInference takes precedence over processImports; the plain RDF path with key switching
		// runs only when both flags are false.
		if (useInference) {
			OwlReader reader = new OwlReader();
			addListenersToReader(reader);
			StringTokenizer st = new StringTokenizer(files);
			while (st.hasMoreTokens()) {
				inputFile = st.nextToken();
				// Only this branch adds the prefix: data/a.owl becomes file:data/a.owl, and a name
				// already starting with file: is kept as is.
				if (!inputFile.startsWith("file:"))
					inputFile = new StringBuffer("file:").append(inputFile)
							.toString();
				if (configuration == null)
					nbStatements += reader.parse(inputFile, true, processImports);
				else
					nbStatements += reader.parse(inputFile, configuration, true,
							processImports);
			}
			removeListenersToReader(reader);
		}

		else if (processImports) {
			OwlFastReader reader = new OwlFastReader();
			addListenersToReader(reader);
			StringTokenizer st = new StringTokenizer(files);
			while (st.hasMoreTokens()) {
				inputFile = st.nextToken();
				if (configuration == null)
					nbStatements += reader.parse(inputFile, processImports);
				else
					nbStatements += reader.parse(inputFile, configuration,
							processImports);
			}
			removeListenersToReader(reader);

			executeSQL("analyze tables arc, connector, connector2entity, context, "
					+ "contextswitch, cs2c, entity, resource, resourcetype, stringvalue;");
		}

		else {
			// keys and the concrete index are switched off during the load
			executeSQL("ALTER TABLE arc DISABLE KEYS;");
			executeSQL("ALTER TABLE connector2entity DISABLE KEYS;");
			executeSQL("ALTER TABLE cs2c DISABLE KEYS;");
			executeSQL("ALTER TABLE resourcetype DISABLE KEYS;");

			// If the index does not exist, the error is only printed and the load goes on; the
			// index is created again after parsing in either case.
			executeSQL("DROP INDEX concrete_key ON resource;");

			RdfReader reader = new RdfReader();
			addListenersToReader(reader);
			StringTokenizer st = new StringTokenizer(files);
			while (st.hasMoreTokens()) {
				inputFile = st.nextToken();
				if (configuration == null)
					nbStatements += reader.parse(inputFile);
				else
					nbStatements += reader.parse(inputFile, configuration);
			}
			removeListenersToReader(reader);

			executeSQL("CREATE INDEX concrete_key ON resource (concrete);");
			executeSQL("ALTER TABLE arc ENABLE KEYS;");
			executeSQL("ALTER TABLE connector2entity ENABLE KEYS;");
			executeSQL("ALTER TABLE cs2c ENABLE KEYS;");
			executeSQL("ALTER TABLE resourcetype ENABLE KEYS;");

			executeSQL("analyze tables arc, connector, connector2entity, context, "
					+ "contextswitch, cs2c, entity, resource, resourcetype, stringvalue;");
		}

		if (statWriter != null) {
			printStats();
			statWriter.close();
		}
	}

	/**
	 * Runs one update on the current session's JDBC connection, and try-with-resources closes the
	 * Statement. Errors are printed rather than thrown, so one failing step does not stop the DDL
	 * sequence around it.
	 */
	private static void executeSQL(String sql) {
		try (Statement stmt = HibernateUtil.currentSession().connection()
				.createStatement()) {
			stmt.executeUpdate(sql);
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs an open current session. The drops use this method's own statement so that their
	 * errors can be ignored, while the prefix-index creates go through executeSQL.
	 */
	public static void updateSchema() {
		Statement stmt = null;
		try {
			stmt = HibernateUtil.currentSession().connection().createStatement();
		} catch (HibernateException e1) {
			e1.printStackTrace();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		
		// avoid exception if these indexes do not exist
		try {
			stmt.executeUpdate("DROP INDEX acc_key ON resource;");
		} catch (SQLException e0) {
		}
		try {
			stmt.executeUpdate("DROP INDEX value_key ON stringvalue;");
		} catch (SQLException e0) {
		}
		
		// recreate the indexes on the first 50 characters of the columns
		executeSQL("CREATE INDEX acc_key ON resource (acc(50));");
		executeSQL("CREATE INDEX value_key ON stringvalue (value(50));");

		try {
			stmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	public static void printStats() {
		if (statWriter == null)
			return;

		// Both values are whole numbers. For example, 250000 statements over 125400 ms gives 125 s
		// and 2000/s. When less than one second has passed, the rate falls back to the raw count.
		long elapsedTime = Math.round((System.currentTimeMillis() - startTime) / 1000L);
		long nbStatementsPerSecond = elapsedTime > 0 ? Math.round(totalStatements / elapsedTime) : totalStatements;
		statWriter.println(new StringBuffer(new Date().toGMTString())
				.append(" ").append(inputFile).append(". ").append(
						totalStatements).append(" stmts in ").append(
						elapsedTime).append(" s (").append(
						nbStatementsPerSecond).append("/s)").toString());
		 
		 
		statWriter.flush();
	}

	
	public static void statMessage(String mess) {
		if (statWriter == null)
			return;

		// The message follows the timestamp with no separator, so callers supply any leading
		// space; the flush keeps the file current during a long load.
		statWriter.println(new StringBuffer(new Date().toGMTString())
				.append(mess).toString());
		
		statWriter.flush();
	}
	
	 public void addOwlParsingListener(OwlParsingListener l) { 
		 System.out.println("adding listener = " + l);
	      owlParsingListeners.add(l);     
	 } 
	 public void removeOwlParsingListener(OwlParsingListener l) { 
	      owlParsingListeners.remove(l);     
	 } 
	 
	 /**
	  * removeListenersToReader walks the same set, so changing the set between the two calls would
	  * leave listeners attached to the reader.
	  */
	 private void addListenersToReader(SWReader reader){
		 Iterator<OwlParsingListener> it = owlParsingListeners.iterator();
		 while (it.hasNext()) 
		 reader.addOwlParsingListener(it.next());
	 }
	 
	 private void removeListenersToReader(SWReader reader){
		 Iterator<OwlParsingListener> it = owlParsingListeners.iterator();
		 while (it.hasNext()) 
		 reader.removeOwlParsingListener(it.next());
	 }
	 
}

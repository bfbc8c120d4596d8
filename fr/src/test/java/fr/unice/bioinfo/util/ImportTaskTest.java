/*
 * Runs ImportTask.main end to end under three settings of its system properties, each time on a
 * fresh copy of lab.owl followed by lab.rdf. importFiles sets the properties, runs the task and
 * reads the stats file. It then opens a new session and reads back a subclass link, a literal
 * value and a statement that both files contain, which must be stored only once.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;

/**
 * ImportTask's three chains, each on lab.owl then lab.rdf, which repeats one of its statements.
 */
public class ImportTaskTest extends LabData {

	/** OwlReader with inference. */
	public void testInferenceChain() throws Exception {
		// The arguments are the URL prefix, USE_INFERENCE and PROCESS_IMPORTS.
		importFiles("", "true", "false");
		assertTrue("inferred", lab("myc").getResourceTypes().contains(lab("Gene")));
	}

	/** OwlFastReader, following the imports: files are given as URLs. */
	public void testImportsChain() throws Exception {
		// PROCESS_IMPORTS is on here, so both paths are given with the "file:" prefix.
		importFiles("file:", "false", "true");
	}

	/** RdfReader, with the keys and the concrete index switched off meanwhile. */
	public void testBulkChain() throws Exception {
		importFiles("", "false", "false");
		// After the bulk chain the concrete_key index must still exist, counted in MySQL's
		// information_schema for the current database.
		assertEquals(1, count("select count(*) from information_schema.statistics where table_schema=database()"
			+ " and table_name='resource' and index_name=?", new String[] {"concrete_key"}));
	}

	private void importFiles(String scheme, String useInference, String processImports) throws Exception {
		File stats = File.createTempFile("lab", ".stats");
		stats.deleteOnExit();
		File rdf = copy("/lab.rdf");
		// INPUT_FILES is a space-separated list, read in this order: the owl copy first, then the
		// rdf copy.
		System.setProperty("INPUT_FILES", scheme + copy("/lab.owl").getPath() + " " + scheme + rdf.getPath());
		System.setProperty("USE_INFERENCE", useInference);
		System.setProperty("PROCESS_IMPORTS", processImports);
		System.setProperty("STAT_FILE", stats.getPath());
		ImportTask.main(new String[0]);

		BufferedReader in = new BufferedReader(new FileReader(stats));
		// The stats file must hold exactly one line, which names the rdf path followed by ". " at
		// a position past its start; the next assertion rules out a second line.
		assertTrue(in.readLine().indexOf(rdf.getPath() + ". ") > 0);
		assertNull(in.readLine());
		in.close();
		// A new session makes the reads below come from what the import stored.
		HibernateUtil.createDefaultSession();
		assertTrue(lab("Oncogene").getTargets(rf.getSubClassProperty()).contains(lab("Gene")));
		assertEquals(Collections.singleton(new StringValue("CDK4")), lab("cdk4").getTargets(lab("symbol")));
		assertEquals("a statement of both files is stored once", 1, stored("myc", "encodes", "mycP"));
	}
}

/*
 * Tests RdfReader through its main, run twice on one copy of lab.rdf, and through direct parses.
 * Before the import, inverses are stored for a property with a resource value and for one with
 * literal values. The reader's cache is cleared between the runs, so the second run has to find
 * the existing rows in the database. Later tests check that blank nodes from two files stay apart,
 * and that a mapping rule whose created object names nothing drops only its own statement.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Collections;

import net.sf.ehcache.CacheManager;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * RdfReader, which streams the file with ARP and writes the tables by its own SQL.
 */
public class RdfReaderTest extends LabData {

	public void testMainImportsTheFileOnce() throws Exception {
		// The inverses are created in a session of their own and committed by closeSession before
		// the import starts.
		newSession();
		// inverses stored before the import, one of a property with literal values
		rf.getResource(lab + "encodes", true).setInverse(rf.getResource(lab + "encodedBy", true));
		// symbol has only literal values in the file; the import must still get through to the
		// last statement.
		rf.getResource(lab + "symbol", true).setInverse(rf.getResource(lab + "symbolOf", true));
		HibernateUtil.closeSession();
		File out = File.createTempFile("lab", ".out"), counter = File.createTempFile("lab", ".count");
		out.deleteOnExit();
		counter.deleteOnExit();
		// This reader takes a plain file path, not a "file:" URL.
		System.setProperty("OWL_FILE", copy("/lab.rdf").getPath());
		// DATA_SOURCE names the resource bank, which is checked below as the asserter of claim3's
		// context.
		System.setProperty("DATA_SOURCE", lab + "bank");
		System.setProperty("OUT_FILE", out.getPath());
		System.setProperty("COUNTER_FILE", counter.getPath());
		RdfReader.main(new String[0]);
		newSession();
		String rows = rows();
		int dumped = lines(out);
		// as in a new JVM, the reader's cache starts empty
		CacheManager.create().getCache("fr.unice.bioinfo.util.RdfReader.dbEntryCache").removeAll();
		// The second run must add nothing even with an empty cache, so duplicates are detected
		// from the stored rows.
		RdfReader.main(new String[0]);
		newSession();
		assertEquals("a second import adds nothing", rows, rows());
		assertEquals("the dump is appended to", 2 * dumped, lines(out));
		BufferedReader in = new BufferedReader(new FileReader(counter));
		// The counter file's first line must read "12" after the second run.
		assertEquals("12", in.readLine());
		in.close();

		Resource myc = lab("myc"), mycP = lab("mycP"), bank = lab("bank");
		assertEquals(Collections.singleton(mycP), myc.getTargets(lab("encodes")));
		assertEquals(Collections.singleton(myc), mycP.getTargets(lab("encodedBy")));
		assertEquals("the last statement", Collections.singleton(new StringValue("CDK4")), lab("cdk4").getTargets(lab("symbol")));
		Resource place = (Resource) myc.getTarget(lab("locatedOn"));
		// The place myc is located on comes from a blank node, so it is stored as not concrete.
		assertFalse(place.isConcrete());
		assertEquals(Collections.singleton(new StringValue("8")), place.getTargets(lab("chromosome")));

		// The context named claim3 must record bank as its asserter.
		assertEquals(bank, rf.getContext(lab + "claim3", false).getAssertedBy());
		Criterion byBank = Expression.eq(lab("source"), new StringValue("paper3"));
		// Restricting the criterion to bank selects only the statements that bank asserted in
		// contexts whose source is paper3.
		byBank.setOriginators(Collections.singleton(bank));
		assertEquals("the reified statement holds in the context of its reifier", Collections.singleton(lab("cdk4")),
			myc.getTargets(lab("regulates"), byBank));
	}

	/** The blank nodes of two files are two, though both files name theirs "n". */
	public void testBlankNodesOfTwoFiles() throws Exception {
		newSession();
		// Two files are written, and both name their blank node "n".
		for (int i = 0; i < 2; i++) {
			File file = File.createTempFile("lab", ".rdf");
			file.deleteOnExit();
			FileWriter w = new FileWriter(file);
			w.write("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:lab='" + lab + "'>"
				+ "<rdf:Description rdf:about='" + lab + "site" + i + "'><lab:near rdf:nodeID='n'/></rdf:Description>"
				+ "<rdf:Description rdf:nodeID='n'><lab:city>city" + i + "</lab:city></rdf:Description></rdf:RDF>");
			w.close();
			// Each file is parsed on its own; a later parse must not reuse the earlier file's node
			// "n".
			new RdfReader().parse(file.getPath());
		}
		newSession();
		Resource place = (Resource) lab("site0").getTarget(lab("near"));
		// site0's place holds only city0, so the two nodes named "n" were not merged into one.
		assertEquals(Collections.singleton(new StringValue("city0")), place.getTargets(lab("city")));
	}

	/** A mapping rule whose created object names nothing drops its statement; the import goes on. */
	public void testRuleCreatingNothing() throws Exception {
		newSession();
		// The inhibits property is created and committed before the rule that names it is loaded.
		rf.getResource(lab + "inhibits", true);
		HibernateUtil.closeSession();
		XMLConfiguration rule = new XMLConfiguration();
		// For any statement with the predicate p, the rule creates the statement o p nobody, whose
		// object is not a defined variable.
		rule.load(new StringReader("<allonto><statementsCreation><defvar name='p' ident='" + lab + "inhibits'/>"
			+ "<map><whenFound><subject ident='s'/><predicate ident='p'/><object ident='o'/></whenFound>"
			+ "<thenCreates><subject ident='o'/><predicate ident='p'/><object ident='nobody'/></thenCreates></map>"
			+ "</statementsCreation></allonto>"));
		new RdfReader().parse(copy("/lab.rdf").getPath(), rule);
		newSession();
		// p53 has no inhibits targets at all: the mapped statement was dropped rather than stored.
		assertNull(lab("p53").getTargets(lab("inhibits")));
		// The last statement of the file is stored, so the import went on after the dropped one.
		assertEquals(Collections.singleton(new StringValue("CDK4")), lab("cdk4").getTargets(lab("symbol")));
	}
}

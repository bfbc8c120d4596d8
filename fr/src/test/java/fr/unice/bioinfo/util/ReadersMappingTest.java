package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.io.File;
import java.util.Collections;

/**
 * The configuration of ConfigImpl (-Dproperty=...) in the bulk readers: an ignored predicate and
 * a mapping rule ("s inhibits o" is stored as "o inhibitedBy s").
 */
public class ReadersMappingTest extends LabData {

	private static final String LAB = "http://example.org/lab#";

	public void testMappingRulesAndIgnoredPredicates() throws Exception {
		System.setProperty("property", "/lab-thea.cfg.xml");
		newSession();
		// the variables of the rule name resources that exist before the import
		rf.getResource(LAB + "inhibits", true);
		rf.getResource(LAB + "inhibitedBy", true);
		HibernateUtil.closeSession();

		new OwlFastReader().parse("file:" + copy("/lab.rdf").getPath(), false);
		newSession();
		checkMapped();

		setUp();
		new RdfReader().parse(copy("/lab.rdf").getPath());
		newSession();
		checkMapped();
	}

	/** Only the individuals are this run's: the rule names the properties of lab#. */
	protected File copy(String resource) throws Exception {
		String base = lab.substring(0, lab.length() - 1);
		return copy(resource, "xml:base=\"http://example.org/lab\"", "xml:base=\"" + base + "\"");
	}

	private void checkMapped() throws Exception {
		Resource p53 = lab("p53"), note = rf.getResource(LAB + "note");
		assertEquals(Collections.singleton(p53), lab("mdm2").getTargets(rf.getResource(LAB + "inhibitedBy")));
		assertNull(p53.getTargets(rf.getResource(LAB + "inhibits")));
		assertTrue(note == null || p53.getTargets(note) == null);
	}
}

/*
 * Imports farm.owl through ImportOwlModel and reads the store back through the resource factory.
 * The checks cover the statements the mapping rules rewrite or drop and those the ignored
 * predicates discard. The first test picks its configuration with the system property "property",
 * while the second builds an XMLConfiguration in memory and hands it to load. The resources the
 * rules name are created before the import, and the import and the reads each start with a call to
 * HibernateUtil.createDefaultSession.
 */
package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.StringReader;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.configuration.XMLConfiguration;

/**
 * The configuration of ConfigImpl (-Dproperty=...): ignored predicates and mapping rules.
 */
public class ImportOwlModelMappingTest extends TestCase {

	private static final String FARM = "http://example.org/farm#";

	public void testMappingRulesAndIgnoredPredicates() throws Exception {
		// Set before the factory and the import are used, so the import finds its ignored
		// predicates and rules in farm-thea.cfg.xml; the property is not cleared afterwards.
		System.setProperty("property", "/farm-thea.cfg.xml");
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		HibernateUtil.createDefaultSession();
		// the variables of the rules name resources that exist before the import
		rf.getResource(FARM + "owns", true);
		rf.getResource(FARM + "caredBy", true);
		// A new session after the two rule variables are created, before the import looks them up.
		HibernateUtil.createDefaultSession();

		// False turns inference off, so only the asserted statements and those the rules create
		// end up in the store.
		new ImportOwlModel().parse(getClass().getResource("/farm.owl").toString(), false);
		HibernateUtil.createDefaultSession();

		Resource alice = rf.getResource(FARM + "alice"), rex = rf.getResource(FARM + "rex");
		// The rule has replaced the owns statement with a caredBy statement in the opposite
		// direction, so the owned resource now points back at its owner.
		assertEquals(Collections.singleton(alice), rex.getTargets(rf.getResource(FARM + "caredBy")));
		// The owner keeps no owns target at all: getTargets gives null, not an empty set.
		assertNull(alice.getTargets(rf.getResource(FARM + "owns")));
		// The comment statements are not stored because comment is an ignored predicate.
		assertNull(alice.getTargets(rf.getResource(FARM + "comment")));
	}

	/** A rule whose created object names nothing drops its statement; the import goes on. */
	public void testRuleCreatingNothing() throws Exception {
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		HibernateUtil.createDefaultSession();
		rf.getResource(FARM + "owns", true);
		HibernateUtil.createDefaultSession();
		// Only owns is declared with defvar; whenFound binds s and o, while nobody in thenCreates
		// is bound by neither, which is the case under test.
		XMLConfiguration rule = new XMLConfiguration();
		rule.load(new StringReader("<allonto><ignored><predicate>" + FARM + "comment</predicate></ignored>"
			+ "<statementsCreation><defvar name='owns' ident='" + FARM + "owns'/><map><whenFound><subject ident='s'/>"
			+ "<predicate ident='owns'/><object ident='o'/></whenFound><thenCreates><subject ident='o'/>"
			+ "<predicate ident='owns'/><object ident='nobody'/></thenCreates></map></statementsCreation></allonto>"));
		// The call returning normally shows that the import went on past the statement it could
		// not create.
		new ImportOwlModel().load(getClass().getResource("/farm.owl").toString(), rule, false);
		HibernateUtil.createDefaultSession();
		// The matched owns statement was removed and nothing replaced it, so the lookup gives
		// null.
		assertNull(rf.getResource(FARM + "alice").getTargets(rf.getResource(FARM + "owns")));
	}
}

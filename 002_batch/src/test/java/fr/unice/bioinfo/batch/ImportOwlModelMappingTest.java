package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collections;

import junit.framework.TestCase;

/**
 * The configuration of ConfigImpl (-Dproperty=...): ignored predicates and mapping rules.
 */
public class ImportOwlModelMappingTest extends TestCase {

	private static final String FARM = "http://example.org/farm#";

	public void testMappingRulesAndIgnoredPredicates() throws Exception {
		System.setProperty("property", "/farm-thea.cfg.xml");
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		HibernateUtil.createDefaultSession();
		// the variables of the rules name resources that exist before the import
		rf.getResource(FARM + "owns", true);
		rf.getResource(FARM + "caredBy", true);
		HibernateUtil.createDefaultSession();

		new ImportOwlModel().parse(getClass().getResource("/farm.owl").toString(), false);
		HibernateUtil.createDefaultSession();

		Resource alice = rf.getResource(FARM + "alice"), rex = rf.getResource(FARM + "rex");
		assertEquals(Collections.singleton(alice), rex.getTargets(rf.getResource(FARM + "caredBy")));
		assertNull(alice.getTargets(rf.getResource(FARM + "owns")));
		assertNull(alice.getTargets(rf.getResource(FARM + "comment")));
	}
}

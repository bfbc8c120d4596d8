/*
 * Runs the main of GraphQueryShortestPathBak on NODE lines and checks its text report. The first
 * test uses the proteins of ProteinData. The second uses a small store that the test writes itself
 * through the factory, with fresh accessions, and closes before main reads it.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import junit.framework.TestCase;

public class GraphQueryShortestPathBakTest extends TestCase {

	/**
	 * The common targets of ERBB2 and GRB2 per property, GRB2's class widened with its superclass.
	 */
	public void testCommonTargetsPerProperty() throws Exception {
		ProteinData.load();
		String p = ProteinData.UNIPROT;
		String out = ProteinData.run(GraphQueryShortestPathBak.class, "NODE=" + p + "P04626\nNODE=" + p + "P62993\n");

		// Each heading gives a share in percent, and the accessions it covers follow on the next
		// lines; the double space before the share is part of the expected text.
		assertTrue(out.contains("Objects of type  (at 100%)\nurn:lsid:uniprot.org:ontology:Protein\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:organism (at 100%)\nurn:lsid:uniprot.org:taxonomy:9606\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:classifiedWith (at 100%)\nurn:lsid:uniprot.org:go:0005515\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:entrezgene (at 40%)\n"));
	}

	/**
	 * The search leaves the start nodes through a property without an inverse: two of six nodes
	 * reach a shared resource in two steps.
	 */
	public void testPathsLeaveOverPropertiesWithoutInverse() throws Exception {
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		// nanoTime makes the accessions unique, so no earlier run has statements on them.
		String id = "urn:test:" + System.nanoTime() + ":";
		StringBuffer in = new StringBuffer();
		HibernateUtil.createDefaultSession();
		Resource link = rf.getResource(id + "link", true), next = rf.getResource(id + "next", true);
		for (int i = 0; i < 6; i++) {
			Resource node = rf.getResource(id + "node" + i, true), step = rf.getResource(id + "step" + i, true);
			// link runs from each node to its own step; link and next are created here with no
			// inverse.
			node.addTarget(link, step);
			// Only the steps of the first two nodes lead on to shared through next.
			if (i < 2) {
				step.addTarget(next, rf.getResource(id + "shared", true));
			}
			in.append("NODE=" + node.getAcc() + "\n");
		}
		HibernateUtil.closeSession();

		String out = ProteinData.run(GraphQueryShortestPathBak.class, in.toString());
		assertTrue(out.contains("reachable nodes =  (at 20%)\n" + id + "shared\n"));
	}
}

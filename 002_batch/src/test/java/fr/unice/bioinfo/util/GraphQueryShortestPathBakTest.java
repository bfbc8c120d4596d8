package fr.unice.bioinfo.util;

import junit.framework.TestCase;

public class GraphQueryShortestPathBakTest extends TestCase {

	/**
	 * The common targets of ERBB2 and GRB2 per property, GRB2's class widened with its superclass.
	 */
	public void testCommonTargetsPerProperty() throws Exception {
		ProteinData.load();
		String p = ProteinData.UNIPROT;
		String out = ProteinData.run(GraphQueryShortestPathBak.class, "NODE=" + p + "P04626\nNODE=" + p + "P62993\n");

		assertTrue(out.contains("Objects of type  (at 100%)\nurn:lsid:uniprot.org:ontology:Protein\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:organism (at 100%)\nurn:lsid:uniprot.org:taxonomy:9606\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:classifiedWith (at 100%)\nurn:lsid:uniprot.org:go:0005515\n"));
		assertTrue(out.contains(" -> urn:lsid:uniprot.org:ontology:entrezgene (at 40%)\n"));
	}
}

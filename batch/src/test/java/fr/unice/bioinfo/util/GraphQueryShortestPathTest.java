/*
 * Runs GraphQueryShortestPath on two proteins of ProteinData and checks both its printed report,
 * which names reached nodes by their labels, and the GraphViz file it writes to the path given in
 * the OUT system property. dot must accept the file as a graph.
 */
package fr.unice.bioinfo.util;

import java.io.File;
import java.nio.file.Files;

import junit.framework.TestCase;

public class GraphQueryShortestPathTest extends TestCase {

	private static final String P = ProteinData.UNIPROT;

	/**
	 * ERBB2 and GRB2: their shared type, the nodes both reach (GRB2 through the superclass of its
	 * class), the path lines, and a digraph (a participantINT arc drawn back as participant).
	 */
	public void testSharedTypesPathsAndDigraph() throws Exception {
		ProteinData.load();
		File dot = File.createTempFile("paths", ".dot");
		// main writes its digraph to the path in OUT; the temporary file is deleted at the end.
		System.setProperty("OUT", dot.getPath());
		String out = ProteinData.run(GraphQueryShortestPath.class, "NODE=" + P + "P04626\nNODE=" + P + "P62993\n");

		assertTrue(out.contains("Objects of type  (at 100%)\nProtein\n"));
		// Cuts out the section from the 100% heading to the 40% heading, so that the label checks
		// cannot match lines of the lower section.
		String all = out.substring(out.indexOf("reachable nodes =  (at 100%)"), out.indexOf("reachable nodes =  (at 40%)"));
		assertTrue(all.contains("\nHomo sapiens\n"));
		assertTrue(all.contains("\nprotein binding\n"));
		// A path line gives the start accession, a step index in brackets, and then the
		// property->target step.
		assertTrue(all.contains("from " + P + "P62993 [0]=urn:lsid:uniprot.org:ontology:classifiedWith->urn:lsid:uniprot.org:go:0005515"));
		assertTrue("the keyword sameAs a superclass", out.contains("Kinase\nfrom " + P + "P04626 [0]=urn:lsid:uniprot.org:ontology:classifiedWith->urn:lsid:uniprot.org:keywords:418"));

		String graph = new String(Files.readAllBytes(dot.toPath()), "UTF-8");
		assertTrue(graph.startsWith("digraph G {\n"));
		assertTrue(graph.contains(ProteinData.id(P + "P04626") + " [label=\"ERBB2\", shape=box"));
		assertTrue(graph.contains(ProteinData.id(P + "P62993") + " -> " + ProteinData.id("urn:lsid:uniprot.org:go:0005515") + "[label=\"classifiedWith\""));
		assertTrue(graph.contains(ProteinData.id("urn:lsid:uniprot.org:intact:EBI-1") + " -> " + ProteinData.id(P + "P04626") + "[label=\"participant\""));
		// Graphviz must parse the written file as it stands, including the digraph header.
		assertTrue(ProteinData.dotAccepts(graph));
		dot.delete();
	}
}

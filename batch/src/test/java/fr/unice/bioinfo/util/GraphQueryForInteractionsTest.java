/*
 * Checks the interaction network that GraphQueryForInteractions writes as GraphViz text into its
 * static graphVizScript, using the store of ProteinData. The first test runs main headless until
 * it throws HeadlessException on opening its window. The second test calls init and
 * generateInteractionsNetwork directly and builds no window.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.awt.HeadlessException;
import java.util.HashMap;

import junit.framework.TestCase;

import prefuse.data.Graph;

public class GraphQueryForInteractionsTest extends TestCase {

	private static final String P = ProteinData.UNIPROT;

	/**
	 * The direction of an interaction edge is not asserted, so either orientation counts.
	 */
	private static boolean linked(String script, String a, String b) throws Exception {
		return script.contains(ProteinData.edge(P + a, "->", P + b)) || script.contains(ProteinData.edge(P + b, "->", P + a));
	}

	/**
	 * The network between ERBB2, EGFR and PIK3R1 as main builds it before it opens its window:
	 * SHC1, GRB2 and SRC join them through interaction entries and interactsWith.
	 */
	public void testInteractionNetwork() throws Exception {
		ProteinData.load();
		try {
			ProteinData.run(GraphQueryForInteractions.class, "NODE=" + P + "P04626\nNODE=" + P + "P00533\nNODE=" + P + "P27986\n");
			fail("the window needs a display");
		} catch (HeadlessException e) {
		}
		String script = GraphQueryForInteractions.graphVizScript.toString();
		// An input protein is drawn as a labelled box, while a protein the search adds, such as
		// the one checked next, has only a label.
		assertTrue(script.contains(ProteinData.id(P + "P04626") + " [label=\"ERBB2\", shape=box"));
		assertTrue(script.contains(ProteinData.id(P + "P29353") + " [label=\"SHC1\"]"));
		assertTrue(linked(script, "P04626", "P29353"));
		assertTrue(linked(script, "P29353", "P62993"));
		assertTrue(linked(script, "P62993", "P00533"));
		assertTrue(linked(script, "P00533", "P12931"));
		assertTrue(linked(script, "P12931", "P27986"));
		// The backreference matches an edge whose two ids are equal, for example "12 -> 12;"; (?s)
		// lets .* cross line breaks, so the pattern scans the whole script.
		assertFalse("no protein is linked to itself", script.matches("(?s).*\\b(\\d+) -> \\1;.*"));
		assertTrue(ProteinData.dotAccepts("digraph G {\n" + script + "}"));
	}

	/**
	 * The network one step around ERBB2, whose interaction entries list it among their participants.
	 */
	public void testNetworkAroundAProtein() throws Exception {
		ProteinData.load();
		// init and emptying the static buffer prepare the class without main, so the script holds
		// only the edges of this call.
		GraphQueryForInteractions.init();
		GraphQueryForInteractions.graphVizScript.setLength(0);
		Graph g = new Graph();
		g.getNodeTable().addColumn("label", String.class, "");
		g.getNodeTable().addColumn("type", String.class, "");
		// A new, empty HashMap is passed, and the last argument 1 keeps the network to one step
		// around the protein.
		GraphQueryForInteractions.generateInteractionsNetwork(g, AllontoFactory.getResourceFactory().getResource(P + "P04626"), new HashMap(), 1);
		HibernateUtil.closeSession();
		String script = GraphQueryForInteractions.graphVizScript.toString();
		assertTrue(linked(script, "P04626", "Q14451"));
		assertFalse("no protein is linked to itself", script.matches("(?s).*\\b(\\d+) -> \\1;.*"));
	}
}

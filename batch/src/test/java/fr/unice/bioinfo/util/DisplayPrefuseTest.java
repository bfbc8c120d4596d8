/*
 * Checks the GraphViz text that DisplayPrefuse and DisplayPrefuseGraph add to their static
 * graphVizScript buffers while they build a Prefuse graph from protein and annotation lines.
 * ProteinData.load sets java.awt.headless, so each program runs through ProteinData.run until it
 * opens its window and then throws HeadlessException. The script built up to that point is
 * inspected and also passed to dot. Two further tests use reflection: one calls the non-public
 * static generateLabel of both classes, and the other builds DisplayPrefuse$1, a ColorAction with
 * a (String, String) constructor.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.awt.HeadlessException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import junit.framework.TestCase;

import prefuse.Visualization;
import prefuse.action.assignment.ColorAction;
import prefuse.data.Graph;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * The graphs DisplayPrefuse and DisplayPrefuseGraph build from the output of
 * SearchCommonPropertiesFromProteinsList before they open their windows.
 */
public class DisplayPrefuseTest extends TestCase {

	private static final String P = ProteinData.UNIPROT, GO = "urn:lsid:uniprot.org:go:";

	/**
	 * In each ANNOT line the first number is the one compared with 0.5: the two entries at 0.81
	 * must get no node, while those at 0.39 or below are drawn. The pubmed target is a quoted
	 * literal rather than an accession.
	 */
	private static final String INPUT = "NODE=" + P + "P04626\nNODE=" + P + "Q14451\nNODE=" + P + "P62993\n"
		+ "ANNOT=classifiedWith,urn:lsid:uniprot.org:interpro:IPR000980,0.39,0.92,(2/3)\n"
		+ "ANNOT=classifiedWith," + GO + "0005515,0.36,1.0,(3/5)\n"
		+ "ANNOT=classifiedWith,urn:lsid:uniprot.org:keywords:418,0.2,0.9,(1/3)\n"
		+ "ANNOT=classifiedWith," + GO + "0004713,0.81,0.61,(1/3)\n"
		+ "ANNOT=classifiedWith," + GO + "0003824,0.81,0.2,(1/3)\n"
		+ "ANNOT=pubmedAnnotation,\"10490623\",0.08,1.0,(3/3)\n"
		+ "ANNOT=meshAnnotation,http://www.mesh.org#D001943,0.1,1.0,(2/2)\n";

	/**
	 * Passes only when main throws HeadlessException; a normal return fails the test, and any
	 * other exception propagates.
	 */
	private static void runHeadless(Class program) throws Exception {
		try {
			ProteinData.run(program, INPUT);
			fail("the window needs a display");
		} catch (HeadlessException e) {
		}
	}

	/**
	 * Edges to the targets kept at P(X >= k) <= 0.5, reached along the property paths with the
	 * superclasses and sameAs of their targets.
	 */
	public void testAnnotationEdges() throws Exception {
		ProteinData.load();
		runHeadless(DisplayPrefuse.class);
		// graphVizScript is static, so it is read after the run and holds what that run added.
		String script = DisplayPrefuse.graphVizScript.toString();
		assertTrue(script.contains(ProteinData.edge(P + "Q14451", "->", "urn:lsid:uniprot.org:interpro:IPR000980")));
		assertFalse(script.contains(ProteinData.edge(P + "P04626", "->", "urn:lsid:uniprot.org:interpro:IPR000980")));
		assertTrue(script.contains(ProteinData.edge(P + "Q14451", "->", GO + "0005515")));
		assertTrue(script.contains(ProteinData.edge(P + "P04626", "->", "urn:lsid:uniprot.org:keywords:418")));
		assertTrue(script.contains(ProteinData.edge(P + "Q14451", "->", "http://www.mesh.org#D001943")));
		// The literal target has no accession, so its node is identified by the id of its
		// StringValue instead of a resource id.
		int literal = AllontoFactory.getResourceFactory().getStringValue("10490623").getId();
		assertTrue(script.contains(ProteinData.id(P + "P62993") + " -> " + literal + ";\n"));
		// " id;" would match both an edge ending at the target and a bare node statement, so the
		// check shows that neither exists.
		assertFalse(script.contains(" " + ProteinData.id(GO + "0004713") + ";"));
		assertFalse(script.contains(" " + ProteinData.id(GO + "0003824") + ";"));
		// The buffer holds only the body of the graph, so the test wraps it in a digraph before
		// dot parses it.
		assertTrue(ProteinData.dotAccepts("digraph G {\n" + script + "}"));

		runHeadless(DisplayPrefuseGraph.class);
		script = DisplayPrefuseGraph.graphVizScript.toString();
		// DisplayPrefuseGraph writes undirected edges with --, which is why its script is wrapped
		// in graph rather than digraph.
		assertTrue(script.contains(ProteinData.edge(P + "Q14451", "--", GO + "0005515")));
		assertTrue(script.contains(ProteinData.edge(P + "P04626", "--", "http://www.mesh.org#D001943")));
		assertFalse(script.contains(" " + ProteinData.id(GO + "0004713") + ";"));
		assertTrue(ProteinData.dotAccepts("graph G {\n" + script + "}"));
	}

	/**
	 * A GO term whose only name starts with "GO:" is labelled with that name.
	 */
	public void testLoneGoNameIsTheLabel() throws Exception {
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		HibernateUtil.createDefaultSession();
		// nanoTime gives a fresh accession, so the term carries only the one label added here.
		Resource term = rf.getResource(GO + System.nanoTime(), true);
		term.addTarget(rf.getResource("http://www.w3.org/2000/01/rdf-schema#label", true), rf.getStringValue("GO:0009999", true));
		Class[] programs = new Class[] {DisplayPrefuse.class, DisplayPrefuseGraph.class};
		for (int i = 0; i < programs.length; i++) {
			// generateLabel is static and not public in either class, hence getDeclaredMethod,
			// setAccessible and the null receiver.
			Method label = programs[i].getDeclaredMethod("generateLabel", new Class[] {Entity.class});
			label.setAccessible(true);
			assertEquals("GO:0009999", label.invoke(null, new Object[] {term}));
		}
		HibernateUtil.closeSession();
	}

	/**
	 * A node of the type "unknown" that connectNodes gives other resources is filled.
	 */
	public void testUnknownNodesAreFilled() throws Exception {
		Graph g = new Graph();
		// A single node whose type column is unknown; the Visualization wraps it, so that the
		// action can be given a VisualItem.
		g.getNodeTable().addColumn("type", String.class, "");
		g.addNode().setString("type", "unknown");
		Visualization vis = new Visualization();
		vis.add("graph", g);
		Constructor fill = Class.forName("fr.unice.bioinfo.util.DisplayPrefuse$1").getDeclaredConstructor(new Class[] {String.class, String.class});
		fill.setAccessible(true);
		ColorAction action = (ColorAction) fill.newInstance(new Object[] {"graph.nodes", VisualItem.FILLCOLOR});
		// A positive alpha means that the action returns a visible fill color for the unknown node
		// instead of a transparent one.
		assertTrue(ColorLib.alpha(action.getColor(vis.getVisualItem("graph.nodes", g.getNode(0)))) > 0);
	}
}

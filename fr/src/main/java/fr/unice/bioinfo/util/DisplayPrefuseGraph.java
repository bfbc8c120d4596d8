/*
 * Reads a list of start resources and filtered annotations from standard input, builds a prefuse
 * graph linking them, and shows it in a window with a force-directed layout. NODE= lines are
 * resolved to resources, and ANNOT= lines are sorted by property name into two target sets
 * according to a cutoff on their two numbers. Start nodes come first, then interaction edges from
 * GraphQueryForInteractions, then edges from each start resource to the annotation targets it
 * reaches through the property paths in includ. Nodes and edges are also appended as DOT text to a
 * static buffer, which is written to the file named by the GRAPHVIZOUT system property. The label
 * cache, includ and that buffer are static state shared by every method.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JFrame;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.graph.FruchtermanReingoldLayout;
import prefuse.controls.DragControl;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

public class DisplayPrefuseGraph {

	/**
	 * reads from STDIN a list of protein accession (one a line). Expands the
	 * query with some interesting information and display the result graph.
	 * 
	 * protocol (text protocol) :
	 * one node per line, prefixed by NODE=. content is the node accesses
	 * one annotation (<ALLOntology.../relation> -- <StringValue or ALLOntology.../resource> -- <p adjusted value> -- <q adjusted value>) per line, prefixed by ANNOT=. content is
	 * the properties and target IRI and each p and q adjusted values
	 * comments should be prefixed by #
	 * 
	 */
	private static Log log = LogFactory.getLog(DisplayPrefuseGraph.class);
	/**
	 * Shared by all the static methods to look up resources, string values and standard
	 * properties.
	 */
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	/**
	 * Caches each entity's computed label so that generateLabel queries a resource's names only
	 * once; non-concrete resources are cached as "?".
	 */
	private static Map resourcesDisplayLabel = new HashMap();
	/**
	 * Maps each property name used in ANNOT lines to a chain of property resources, which
	 * generateGraph passes to getTargets.
	 */
	static Map includ = new HashMap();

	/**
	 * Collects DOT node and edge statements as nodes and edges are added; main wraps them in
	 * "graph G { ... }" when it writes the file.
	 */
	static StringBuffer graphVizScript = new StringBuffer();
	/**
	 * An annotation is kept when at least one of its two numbers is at or below this value. For
	 * example, values 0.3 and 0.9 put the target in overTargets only.
	 */
	private static double cutoff = 0.5;
	
	public static void main(String[] args) throws Exception {
		// Each list is an ordered path of properties that is followed from a start resource to its
		// targets.
		List propertyPath = new ArrayList();

		propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:classifiedWith", false));
		includ.put("classifiedWith", propertyPath);

		propertyPath = new ArrayList();
		propertyPath.add(resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#seeAlso", false));
		propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:locatedOn", false));
		propertyPath.add(resourceFactory.getResource("http://www.mesh.org#annotation", false));
		includ.put("meshAnnotation", propertyPath);

		propertyPath = new ArrayList();
		propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:entrezgene", false));
		propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:pubmed", false));
		includ.put("pubmedAnnotation", propertyPath);

		try {
			// A failure here is only printed, and reading continues.
			HibernateUtil.createDefaultSession();
		} catch (HibernateException he) {
			he.printStackTrace();
		}
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Set proteinNodes = new HashSet();
		Map overTargets = new HashMap();
		Map underTargets = new HashMap();
		String specieAcc = null;
		String line;
		while ((line = in.readLine()) != null) {
			// Every input line, comments included, is echoed to standard error.
			System.err.println(line);
			if (line.startsWith("#"))
				continue;
			if (line.startsWith("NODE=")) {
				// The accession is trimmed; an accession that getResource returns null for is
				// dropped.
				String nodeAcc = line.substring("NODE=".length()).trim();
				Resource res = resourceFactory.getResource(nodeAcc, false);
				if (res != null)
					proteinNodes.add(res);
				continue;
			}
			if (line.startsWith("ANNOT=")) {
				String annot = line.substring("ANNOT=".length()).trim();
				// The content is split on commas into exactly four leading tokens: property name,
				// target, and two numbers. Fewer tokens or a non-numeric value throws and ends
				// main.
				StringTokenizer st = new StringTokenizer(annot, ",");
				String propName = st.nextToken();
				String targetAcc = st.nextToken();
				double moreThanK = Double.parseDouble(st.nextToken());
				double lessThanK = Double.parseDouble(st.nextToken());
				// When both values are above the cutoff, the line is ignored.
				if (moreThanK > cutoff && lessThanK > cutoff)
					continue;
				Entity target = null;
				// A quoted target is a literal: "\"abc\"" becomes the string value abc. Anything
				// else is looked up as a resource accession.
				if (targetAcc.startsWith("\"")) {
					target = resourceFactory.getStringValue(targetAcc.substring(1, targetAcc.length()-1), false);	
				} else {
					target = resourceFactory.getResource(targetAcc, false);
				}
				// When both values pass, the same target goes into both maps.
				if (moreThanK <= cutoff) {
					Set targets = (Set) overTargets.get(propName);
					if (targets == null) {
						targets = new HashSet();
						overTargets.put(propName, targets);
					}
					targets.add(target);
				}
				// This mirrors the block above for the second value, keyed by property name.
				if (lessThanK <= cutoff) {
					Set targets = (Set) underTargets.get(propName);
					if (targets == null) {
						targets = new HashSet();
						underTargets.put(propName, targets);
					}
					targets.add(target);
				}
				continue;
			}
		}
		// Both columns default to ""; the label renderer reads label, and the colour actions read
		// type.
		Graph graph = new Graph();
		Schema sch = new Schema();
		sch.addColumn("label", String.class, "");
		sch.addColumn("type", String.class, "");
		graph.getNodeTable().addColumns(sch);
		
		// Start nodes are created first so that resource2nodes already holds them. Later steps
		// reuse this map, so a start resource found again as a target gets no second node.
		Map resource2nodes = createStartNodes(graph, proteinNodes);
		// This receives the same graph, start set and node map, along with the number 2.
		GraphQueryForInteractions.generateGraph(graph, proteinNodes, resource2nodes, 2);
		// Only overTargets drive the annotation edges.
		generateGraph(graph, proteinNodes, overTargets, resource2nodes);

		// -- 3. the visualization --------------------------------------------
			
		// add the graph to the visualization as the data group "graph"
		// nodes and edges are accessible as "graph.nodes" and "graph.edges"
		Visualization vis = new Visualization();
		vis.add("graph", graph);
		
		// -- 4. the renderers and renderer factory ---------------------------
		
		// draw the "label" field for NodeItems
		LabelRenderer r = new LabelRenderer("label");
		r.setRoundedCorner(8, 8); // round the corners
		
		// create a new default renderer factory
		// return our label renderer as the default for all non-EdgeItems
		// includes straight line edges for EdgeItems by default
		vis.setRendererFactory(new DefaultRendererFactory(r));
		
		// -- 5. the processing actions ---------------------------------------
		
		// create our color palette
		int[] palette = new int[] {
			ColorLib.rgb(190, 190, 255), ColorLib.rgb(0, 0, 255), ColorLib.rgb(0, 0, 255),
			ColorLib.rgb(255, 255, 255), ColorLib.rgb(128, 128, 128), ColorLib.rgb(255, 0, 0)
		};
		
		// map node types to fill colors
		ColorAction fill = new ColorAction("graph.nodes", VisualItem.FILLCOLOR) {
			// The colour is chosen by the node's type column. Any type not listed, such as "mesh",
			// gets 0, an ARGB value with zero alpha, so no fill is visible.
			public int getColor(VisualItem item) {
				String type = item.getString("type");
				if (type.equals("start"))
					return ColorLib.rgb(190, 190, 255);
				if (type.equals("text"))
					return ColorLib.rgb(190, 190, 0);
				if (type.equals("go"))
					return ColorLib.rgb(255, 190, 190);
				if (type.equals("keyword"))
					return ColorLib.rgb(255, 228, 228);
				if (type.equals("intact"))
					return ColorLib.rgb(228, 228, 255);
				if (type.equals("pubmed"))
					return ColorLib.rgb(190, 255, 190);
				if (type.equals("unknown"))
					return ColorLib.rgb(255, 228, 228);
				return 0;
			}
		};
			
		ColorAction text = new ColorAction("graph.nodes",
										   VisualItem.TEXTCOLOR, ColorLib.gray(0));
		
		ColorAction edges = new ColorAction("graph.edges",
											VisualItem.STROKECOLOR, ColorLib.gray(200)) {
			// An edge is blue when both ends are start nodes or either end is an intact node; all
			// other edges are light gray.
			public int getColor(VisualItem item) {
				EdgeItem ei = (EdgeItem)item;
				if (ei.getSourceItem().getString("type").equals("start") &&
					ei.getTargetItem().getString("type").equals("start"))
					return ColorLib.rgb(0, 0, 255);
				if (ei.getSourceItem().getString("type").equals("intact") ||
					ei.getTargetItem().getString("type").equals("intact"))
					return ColorLib.rgb(0, 0, 255);
				return ColorLib.gray(200);
			}
		};
		
		// create an action list with assigned colors
		ActionList color = new ActionList();
		color.add(fill);
		color.add(text);
		color.add(edges);
		
		// create an action list running the layout and repainting
		ActionList layout = new ActionList(10000, 20);
		// The ActionList(10000, 20) above makes the layout run for about ten seconds in 20 ms
		// steps, repainting after each step.
		layout.add(new FruchtermanReingoldLayout("graph"));
		layout.add(new RepaintAction());
		
		// finally, we register our ActionList with the Visualization.
		// we can later execute our Actions by invoking a method on our
		// Visualization, using the name we've chosen below.
		vis.putAction("color", color);		
		vis.putAction("layout", layout);		
		
		// -- 6. the display and interactive controls -------------------------
		
		Display display = new Display(vis);
		display.setSize(720, 500); // set display size
		display.addControlListener(new DragControl()); // drag items around
		display.addControlListener(new PanControl());  // pan with background left-drag
		display.addControlListener(new ZoomControl()); // zoom with vertical right-drag
		
		// -- 7. launch the visualization -------------------------------------
		
		// create a new window to hold the visualization
		JFrame frame = new JFrame("prefuse example");
		// ensure application exits when window is closed
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(display);
		frame.pack();           // layout components in window
		frame.setVisible(true); // show the window
		
		// Colours are assigned once before the timed layout starts.
		vis.run("color");
		vis.run("layout");
		
		// All database lookups have already happened while the graph was built.
		HibernateUtil.closeSession();
		
		// With the property absent or empty, no DOT file is written. Otherwise the file is
		// overwritten, not appended.
		String outFile = System.getProperty("GRAPHVIZOUT");
		if (outFile != null && !outFile.equals("")) {
			try {
				PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, false)));
				// Node names in the DOT text are entity ids from getId(), and labels are the
				// display labels.
				out.println("graph G {\n"+graphVizScript.toString()+"}");
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Adds one node of type "start" per input resource and returns a map from resource to node,
	 * which later steps extend. Each node is also written as a boxed DOT node with font size 8.
	 * The second generateLabel call is answered from the cache whenever the first one cached a
	 * label.
	 */
	private static Map createStartNodes(Graph g, Set nodes) {
		Map resource2nodes = new HashMap();
		for (Iterator nodes_it=nodes.iterator(); nodes_it.hasNext();) {
			Resource n = (Resource) nodes_it.next();
			Node gn = g.addNode();
			gn.setString("label", generateLabel(n));
			gn.setString("type", "start");
			resource2nodes.put(n,gn);
			graphVizScript.append(n.getId()+" [label=\""+generateLabel(n)+"\", shape=box, fontsize=8];\n");
		}
		return resource2nodes;
	}

	/**
	 * For each property name in links and each start resource, this follows the includ path for
	 * that name to get the resource's targets. It widens them with superclasses and sameAs
	 * resources and keeps only those present in that property's annotation set. For example, if a
	 * resource is classified with term T and the annotation set holds T's superclass S, S survives
	 * and an edge to S is added.
	 */
	private static void generateGraph(Graph g, Set resourceNodes, Map links, Map resource2nodes) {
		for (Iterator links_it = links.entrySet().iterator(); links_it.hasNext();) {
			Map.Entry entry = (Map.Entry) links_it.next();
			String propName = (String) entry.getKey();
			Set targets = (Set) entry.getValue();
			for(Iterator node_it=resourceNodes.iterator(); node_it.hasNext();) {
				Resource n = (Resource) node_it.next();
				// Resources with no targets on the path are skipped.
				Set nodeTargets = n.getTargets((List) includ.get(propName));
				if (nodeTargets == null)
					continue;
				nodeTargets = expand(nodeTargets);
				// expand returns a newly built set, so retainAll does not alter the set returned
				// by getTargets.
				nodeTargets.retainAll(targets);
				for(Iterator nodeTargets_it=nodeTargets.iterator(); nodeTargets_it.hasNext();) {
					Entity target = (Entity) nodeTargets_it.next();
					connectNodes(g, n,target, resource2nodes);
				}
			}
		}
	}
	
	/**
	 * Returns a copy of the collection with every superclass of another member removed, so only
	 * the most specific types remain. For example, {A, B} with A a subclass of B gives {A}. String
	 * values are kept as they are, and a lookup error only skips that member's removals.
	 */
	private static Set keepMostSpecific(Collection resourceTypes) {
		if (resourceTypes == null)
			return null;
		Set kept = new HashSet(resourceTypes);
		for (Iterator it=resourceTypes.iterator(); it.hasNext();) {
			Entity ent = (Entity) it.next();
			if (ent instanceof StringValue)
				continue;
			try {
				Resource res = (Resource) ent;
				Set superClasses = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
				if (superClasses == null)
					continue;
				kept.removeAll(superClasses);
			} catch (AllontoException e) {
				e.printStackTrace();
			}
		}
		return kept;
	}
	
	/**
	 * Chooses a display label in this order: a string value's own text, the cache, the pubmed
	 * number, the fixed accession table, then for concrete resources a name or the accession's
	 * last segment, and otherwise "?".
	 */
	private static String generateLabel(Entity ent) {
		if (ent instanceof StringValue) 
			return ((StringValue) ent).getValue();
		if (resourcesDisplayLabel.get(ent) != null)
			return (String) resourcesDisplayLabel.get(ent);
		Resource res = (Resource) ent;
		String acc = res.getAcc();
		// For example, "urn:lsid:pubmed:123" gives "123". This and the fixed-table results are not
		// cached.
		if (acc.startsWith("urn:lsid:pubmed:"))
			return acc.substring("urn:lsid:pubmed:".length());
		// hard-coded gene names for some protein accessions
		if (acc.equals("urn:lsid:uniprot.org:uniprot:P55774"))
			return "CCL18";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:O75448"))
			return "THRAP4";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q99741"))
			return "CDC6";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:P49720"))
			return "PSMB3";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q15648"))
			return "PPARBP";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q13085"))
			return "ACACA";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q9Y2R4"))
			return "DDX52";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q92791"))
			return "SC65";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:P78356"))
			return "PIP5K2B";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:P04626"))
			return "ERBB2";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q14451"))
			return "GRB7";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:O95147"))
			return "DUSP14";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:O14512"))
			return "SOCS7";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q8WU54"))
			return "MGC19764";
		if (acc.equals("urn:lsid:uniprot.org:uniprot:Q969T7"))
			return "MGC20781";
		if (res.isConcrete()) {
			try {
				Set names = res.getTargets(resourceFactory.getNameProperty(), Resource.USE_SUBPROPERTIES); 
				if (names == null || names.isEmpty())
					names = res.getTargets(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:name"), Resource.USE_SUBPROPERTIES); 
				if (names == null || names.isEmpty())
					names = res.getTargets(resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label"), Resource.USE_SUBPROPERTIES); 
				if (names != null && !names.isEmpty()) {
					Iterator it = names.iterator();
					// Each name target is cast to StringValue, so a non-string name throws
					// ClassCastException.
					String namesString = ((StringValue) it.next()).getValue();
					// A first name starting with "GO:" is replaced by the next one, if there is one.
					// The loop then keeps the shortest name that does not start with "GO:".
					if (namesString.startsWith("GO:") && it.hasNext())
						namesString = ((StringValue) it.next()).getValue();
					// Because the names come from a set, which name wins can depend on the set's
					// iteration order when lengths tie or the first element varies.
					while(it.hasNext()) {
						String name = ((StringValue) it.next()).getValue();
						if (name.length()<namesString.length() && !name.startsWith("GO:"))
							namesString = name;
					}
					resourcesDisplayLabel.put(ent, namesString);
					System.out.println("generated label for "+res.getAcc()+" = "+namesString);
					return namesString;
				}
			} catch (AllontoException e) {
				// After an error, the label falls back to the accession suffix below.
				e.printStackTrace();
			}
			// "abc#Term" gives "Term", and "a:b:C" gives "C". Since the test is cutIndex > 0, a
			// separator at position 0 leaves the accession whole.
			int cutIndex = acc.lastIndexOf("#");
			if (cutIndex > 0)
				acc = acc.substring(cutIndex+1); 
			else {
				cutIndex = acc.lastIndexOf(":");
				if (cutIndex > 0)
					acc = acc.substring(cutIndex+1); 
			}	
			resourcesDisplayLabel.put(ent, acc);
			System.out.println("generated label for "+res.getAcc()+" = "+acc);
			return acc;
		} else {
			// A resource that is not concrete is labelled and cached as "?".
			resourcesDisplayLabel.put(ent, "?");
			System.out.println("generated label for "+res.getAcc()+" = ?");
			return "?";
		}
	}
	
	/**
	 * Adds transitive superclasses first and then sameAs resources of both the originals and those
	 * superclasses. It returns null for null input, and string values are kept but not expanded.
	 */
	private static Set expand(Collection list) {
		return expandWithSameAs(expandWithSuperClasses(list));
	}
	
	private static Set expandWithSuperClasses(Collection list) {
		if (list == null)
			return null;
		Set expanded = new HashSet();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Entity ent = (Entity) it.next();
			if (ent instanceof StringValue) 
				continue;
			if (!(ent instanceof Resource)) {
				log.error("the entity is of type "+ent.getClass());
				continue;
			}
			Resource res = (Resource) ent;
			Set superTypes=null;
			try {
				// Lookup errors are swallowed here, leaving that resource unexpanded.
				superTypes = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
			} catch (AllontoException e) {
			}
			if (superTypes != null)
				expanded.addAll(superTypes);
		}
		// The original members, string values included, are added back after expansion.
		expanded.addAll(list);
		return expanded;
	}

	private static Set expandWithSameAs(Collection list) {
		if (list == null)
			return null;
		Set expanded = new HashSet();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Entity ent = (Entity) it.next();
			if (ent instanceof StringValue) 
				continue;
			if (!(ent instanceof Resource)) {
				log.error("the entity is of type "+ent.getClass());
				continue;
			}
			Resource res = (Resource) ent;
			Set sameAs = null;
			try {
				// Unlike the superclass lookup, this call passes no search flag.
				sameAs = res.getTargets(resourceFactory.getSameAsProperty());
			} catch (AllontoException e) {
				e.printStackTrace();
			}
			if (sameAs != null)
				expanded.addAll(sameAs);
		}
		expanded.addAll(list);
		return expanded;
	}
	


	/**
	 * Creates the target node the first time an entity is seen, typed by accession prefix: go,
	 * keyword, mesh and pubmed targets get a generated label, while intact and unknown targets
	 * keep the raw accession. String values become "text" nodes labelled with their value. A
	 * source missing from the map is created with type "intact". Every call adds an edge, so a
	 * pair linked under two property names gets two edges.
	 */
	private static void connectNodes(Graph g, Resource r,Entity e, Map resource2nodes) {
		Node targetNode = (Node) resource2nodes.get(e);
		if (targetNode == null) {
			String targetAcc = null;
			String type = "text";
			if (e instanceof Resource) {
				targetAcc = ((Resource) e).getAcc();
				if (targetAcc.startsWith("urn:lsid:uniprot.org:go:")) {
					type = "go";
					targetAcc = generateLabel(e);
				} else if (targetAcc.startsWith("urn:lsid:uniprot.org:keywords")) {
					type = "keyword";
					targetAcc = generateLabel(e);
				}else if (targetAcc.startsWith("urn:lsid:uniprot.org:intact")) {
					type = "intact";
				} else if (targetAcc.startsWith("http://www.mesh.org")) {
					type = "mesh";
					targetAcc = generateLabel(e);
				} else if (targetAcc.startsWith("urn:lsid:pubmed:")) {
					type = "pubmed";
					targetAcc = generateLabel(e);
				} else {
					type = "unknown";
				}
			} else if (e instanceof StringValue) {
				targetAcc = ((StringValue) e).getValue();
			}
			targetNode = g.addNode();
			targetNode.setString("label", targetAcc);
			targetNode.setString("type", type);
			resource2nodes.put(e,targetNode);
			graphVizScript.append(e.getId()+" [label=\""+targetAcc+"\"];\n");
		}
		// Start resources are already in the map, so this branch only fires for sources that were
		// not added as start nodes.
		Node sourceNode = (Node) resource2nodes.get(r);
		if (sourceNode == null) {
			String nodeAcc = generateLabel(r);
			String type = "intact";
			sourceNode = g.addNode();
			sourceNode.setString("label", nodeAcc);
			sourceNode.setString("type", type);
			resource2nodes.put(r,sourceNode);
			graphVizScript.append(r.getId()+" [label=\""+nodeAcc+"\"];\n");
		}
		g.addEdge(sourceNode, targetNode);
		// The DOT edge uses the same ids as the node statements.
		graphVizScript.append(r.getId()+" -- "+e.getId()+";\n");
	}

	/**
	 * All state and methods are static, so an instance carries nothing.
	 */
	public DisplayPrefuseGraph() {
		super();
	}
}

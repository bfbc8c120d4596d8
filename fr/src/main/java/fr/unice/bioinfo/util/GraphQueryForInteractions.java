/*
 * Builds and shows an interaction network between proteins given as NODE=accession lines on
 * standard input. Each input resource becomes a "start" node, and generateGraph tries, by
 * iterative deepening up to five hops, to join it to the other start nodes along chains of
 * interaction links. connectNodes adds the intermediate resources as "intact" nodes. The same
 * nodes and edges are appended in DOT syntax to graphVizScript, which is written to the file named
 * by the GRAPHVIZOUT system property once the window has been shown. Static state is shared by
 * every method: includedProperties must be filled by init before collectInteractingTargets runs,
 * and resourcesDisplayLabel caches labels across calls.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JFrame;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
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

public class GraphQueryForInteractions {
	private static Log log = LogFactory.getLog(GraphQueryForInteractions.class);

	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	
	/**
	 * Caches each entity's computed label, including the fallback "?", so each resource is looked
	 * up for names at most once.
	 */
	private static Map resourcesDisplayLabel = new HashMap();
	
	private static double cutoff = 1;
	
	/**
	 * The three interaction properties followed when looking for partners. The public entry points
	 * call init when this is still null.
	 */
	private static Set includedProperties;
	
	/**
	 * Collects DOT node and edge statements in creation order. It is wrapped in "digraph G { }"
	 * only when it is written out.
	 */
	static StringBuffer graphVizScript = new StringBuffer();
	
    public static void main(String[] args) throws Exception {
	init();
	
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	String line;
	Set proteinNodes = new HashSet();
	String specieAcc = null;
	// Input is a set, so a repeated accession gives a single start node.
	while((line = in.readLine()) != null) {
	    System.err.println(line);
	    if(line.startsWith("#")) {
		continue;
	    }
	    if(line.startsWith("NODE=")) {
		String nodeAcc = line.substring("NODE=".length()).trim();
		proteinNodes.add(resourceFactory.getResource(nodeAcc, false));
	    }
	}
	
	// create a new, empty graph
    Graph graph = new Graph();

    // add the schema for our objects
    Schema sch = new Schema();
    // Every node carries a label and a type. The code here only ever sets the type to "start" or
    // "intact".
    sch.addColumn("label", String.class, "");
    sch.addColumn("type", String.class, "");
    graph.getNodeTable().addColumns(sch);

    // add nodes and edges
    Map resource2nodes = createStartNodes(graph, proteinNodes);
	// Five is the deepest number of hops tried when linking one start node to another.
	generateGraph(graph, proteinNodes, resource2nodes, 5);
	
	// create a new visualization holding our graph
	Visualization vis = new Visualization();
	vis.add("graph", graph);
	
	LabelRenderer r = new LabelRenderer("label");
	r.setRoundedCorner(8, 8); // round the corners

	// create a new default renderer factory
	// return our name label renderer as the default for all non-EdgeItems
	// includes straight line edges for EdgeItems by default
	vis.setRendererFactory(new DefaultRendererFactory(r));

	// define a color palette for our nodes
	int[] palette = new int[] {
	ColorLib.rgb(190,190,255),
	ColorLib.rgb(0,0,255),
	ColorLib.rgb(0,0,255),
	ColorLib.rgb(255,255,255),
	ColorLib.rgb(128,128,128),
	ColorLib.rgb(255,0,0)
	};
	
	// color nodes according to their type
	ColorAction fill = new ColorAction("graph.nodes", VisualItem.FILLCOLOR)
    {
		// Chooses the fill colour from the node's type column. Any other type falls through to 0,
		// which in prefuse's ARGB encoding is fully transparent.
		public int getColor(VisualItem item) {
			String type = item.getString("type");
			if(type.equals("start")) {
				return ColorLib.rgb(190, 190, 255);
			} else if(type.equals("text")) {
				return ColorLib.rgb(190, 190, 0);
			} else if(type.equals("go")) {
				return ColorLib.rgb(255, 190, 190);
			} else if(type.equals("keyword")) {
				return ColorLib.rgb(255, 228, 228);
			} else if(type.equals("intact")) {
				return ColorLib.rgb(192, 192, 192);
			} else if(type.equals("unknowk")) {
				return ColorLib.rgb(255, 228, 228);
			}
			return 0;
		}
    };
    // use black for node text
    ColorAction text = new ColorAction("graph.nodes",
        VisualItem.TEXTCOLOR, ColorLib.gray(0));
    // use light grey for edges, blue for edges between start nodes
	ColorAction edges = new ColorAction("graph.edges",
        VisualItem.STROKECOLOR, ColorLib.gray(200)) {
		// An edge between two start nodes means two of the input proteins interact directly, so it
		// is drawn blue.
		public int getColor(VisualItem item) {
		    EdgeItem ei = (EdgeItem)item;
		    if(ei.getSourceItem().getString("type").equals("start") && ei.getTargetItem().getString("type").equals("start")) {
		    	return ColorLib.rgb(0, 0, 255); 
		    }
			return ColorLib.gray(200);
		}};

	// create an action list containing all color assignments
    ActionList color = new ActionList();
    color.add(fill);
    color.add(text);
    color.add(edges);

    // create an action list with an animated layout
    // running for 10000 milliseconds
    ActionList layout = new ActionList(10000);
    layout.add(new ForceDirectedLayout("graph"));
    layout.add(new RepaintAction());

    // add the actions to the visualization
    vis.putAction("color", color);
    vis.putAction("layout", layout);
	
	// create a new Display that pull from our Graph
	Display display = new Display(vis);
	display.setSize(720, 500); // set display size
	 display.addControlListener(new DragControl()); // drag items around
	     display.addControlListener(new PanControl());  // pan with background left-drag
	     display.addControlListener(new ZoomControl()); // zoom with vertical right-drag

	// create a new window to hold the visualization
	JFrame frame = new JFrame("prefuse example");
	// ensure application exits when window is closed
	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	frame.getContentPane().add(display);
	frame.pack(); // layout components in window
	frame.setVisible(true); // show the window

    // assign the colors
    vis.run("color");

    // start up the animated layout
    vis.run("layout");
	
	// All store queries and label lookups happened while the graph was being built, so the session
	// is no longer needed.
	HibernateUtil.closeSession();
	
    // Set with -D on the command line. The file is overwritten, and an empty or missing value
    // skips the output.
    String outFile = System.getProperty("GRAPHVIZOUT");
    if(outFile != null && !outFile.equals("")) {
        PrintWriter out;
        try {
        	out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, false)));
        	out.println("digraph G {\n" + graphVizScript.toString() + "}");
        	out.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
    }
    }
	
	/**
	 * Opens the store session and fills includedProperties. A session failure is printed but does
	 * not stop the property lookups that follow.
	 */
	public static void init() throws Exception {
		try {
			HibernateUtil.createDefaultSession();
		} catch (HibernateException he) {
			he.printStackTrace();
		}

		includedProperties = new HashSet();
		includedProperties.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:interactsWith", false));
		includedProperties.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:participant", false));
		includedProperties.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:participantINT", false));
	}
	
	/**
	 * Maps each start resource to its new graph node. That map is how connectNodes later reuses
	 * these nodes instead of creating duplicates.
	 */
	private static Map createStartNodes(Graph g, Set nodes) {
		Map resource2nodes = new HashMap();

		for(Iterator nodes_it = nodes.iterator(); nodes_it.hasNext(); ) {
			Resource n = (Resource)nodes_it.next();
			Node gn = g.addNode();
		    gn.setString("label", generateLabel(n));
		    gn.setString("type", "start");
		    
			resource2nodes.put(n, gn);
			
			// The second generateLabel call is served from the label cache.
			graphVizScript.append(n.getId() + " [label=\"" + generateLabel(n) + "\", shape=box, fontsize=8];\n");
		}
	    
		return resource2nodes;
	}
	
	/**
	 * Returns the full connected component of node in the interaction graph, node included. For
	 * A–B and B–C, the closed set grows {A}, {A,B}, {A,B,C} and the open set empties. The search
	 * has no depth limit, so sizes are logged to standard error at each step.
	 */
	public static Set collectAllInteractingTargets(Resource node) {
		if (includedProperties == null) {
			try {
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Set openList = new HashSet(collectInteractingTargets(node));
		Set closedList = new HashSet();
		closedList.add(node);
		
		while(!openList.isEmpty()) {
			// Resources go to closedList before their partners are fetched, and already-closed
			// partners are removed, so each resource is expanded once.
			Resource openNode = (Resource)openList.iterator().next();
			closedList.add(openNode);
			openList.remove(openNode);
			
			Set targets = new HashSet(collectInteractingTargets(openNode));
			targets.removeAll(closedList);
			
			openList.addAll(targets);
			
			System.err.println("open=" + openList.size() + ", closed=" + closedList.size());
		}
		
		return closedList;
	}
		
	/**
	 * For each start node, tries depths 1 to depth in turn and stops at the first depth that links
	 * it to another start node. A node that is never linked is simply left without edges.
	 */
	public static void generateGraph(Graph g, Set resourceNodes, Map resource2nodes, int depth) {
		// targetNodes lives across the whole loop. Because search adds every node on a successful
		// path to it, later start nodes can also end on those path nodes.
		Set targetNodes = new HashSet(resourceNodes);
		for(Iterator nodes_it = resourceNodes.iterator(); nodes_it.hasNext(); ) {
			Resource node = (Resource)nodes_it.next();
			System.err.println("searching targets for node=" + node);
			targetNodes.remove(node);
			// iterative deepening until the node is linked to another start node
			for(int i=1;i<=depth;i++) {
				// A fresh explored set for each depth means a deeper attempt does not inherit
				// exclusions from a shallower one.
				boolean found = search(g, node, targetNodes, new HashSet(), resource2nodes, i);
				if (found) {
					System.err.println("OK");
					break;
				}
			}
			// The node is taken out only while it is being searched from, so it is not matched
			// against itself.
			targetNodes.add(node);
		}
	}

    // depth-limited search for an interaction path from node to any of targetNodes, connecting the path in the graph
    private static boolean search(Graph g, Resource node, Set targetNodes, Set explored, Map resource2nodes, int depth) {
		if (includedProperties == null) {
			try {
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
		// Depth counts the remaining hops, so depth 1 only checks direct partners.
		if(depth == 0) {
			return false;
		}
		
		Set targets = collectInteractingTargets(node);
		if(targets == null) {
			return false;
		}
		
		boolean commonFound = false;
			for(Iterator targets_it = targets.iterator(); targets_it.hasNext(); ) {
				Resource target = (Resource)targets_it.next();
				// Every direct partner that is a target gets linked, not just the first. Partners
				// found through participantINT can include node itself, hence the equality test.
				if(!target.equals(node) && targetNodes.contains(target)) {
					connectNodes(g, node, target, resource2nodes);
					// node now lies on a path to a target, so it becomes a target itself for the
					// searches that follow.
					targetNodes.add(node);
					commonFound = true;
				}
			}
		
		if (!commonFound) {
			for(Iterator targets_it = targets.iterator(); targets_it.hasNext(); ) {
				Resource target = (Resource)targets_it.next();
				// explored is shared by every branch of one call tree, so each resource is
				// expanded at most once per depth attempt.
				if(explored.contains(target) || target.equals(node)) {
					continue;
				}
				
				explored.add(target);
				
				// Trace for start nodes A and B joined only through X: at depth 1, X has no budget
				// left and the call fails. At depth 2, X finds B directly, linking X→B and
				// returning true, and then A→X is linked here.
				boolean common = search(g, target, targetNodes, explored, resource2nodes, depth-1);
				if(common) {
					connectNodes(g, node, target, resource2nodes);
					targetNodes.add(node);
					commonFound = true;
					break;
				}				
			}
		}
		
		return commonFound;
	}
	
	/**
	 * Unions the partners reached through each of the included properties into a new set, which
	 * may be empty. It needs includedProperties set by init, and unlike its callers it does not
	 * call init itself.
	 */
	public static Set collectInteractingTargets(Resource node) {
		Set targets = new HashSet();
		Iterator prop_it = includedProperties.iterator();
		while(prop_it.hasNext()) {
			Resource prop = (Resource)prop_it.next();
			Set nodeTargets = node.getTargets(prop);
			if(nodeTargets == null) {
				continue;
			}
			// interactions are intermediate resources: go through them to reach the other participants
			if(prop.getAcc().equals("urn:lsid:uniprot.org:ontology:participantINT")) {
				System.out.println("search interacting");
				Set proteinTargets = new HashSet();
				for(Iterator nodeTargets_it = nodeTargets.iterator(); nodeTargets_it.hasNext(); ) {
					Resource interaction = (Resource)nodeTargets_it.next();
					System.out.println("interaction=" + interaction);
					try {
						// Following participantINT leads to interaction resources. Going back
						// along its inverse gives all of their participants, node included. A
						// failing interaction is printed and skipped.
						proteinTargets.addAll(interaction.getTargets(prop.getInverse()));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				// Copied so that adding to targets never touches the store's own sets.
				nodeTargets = new HashSet(proteinTargets);
				System.out.println("interactiontargets=" + nodeTargets);
			} else {
				nodeTargets = new HashSet(nodeTargets);
			}
			targets.addAll(nodeTargets);
		}
		return targets;
	}

	/**
	 * Creates an "intact" node for each end not yet in resource2nodes, and records it there and in
	 * the DOT script.
	 */
	private static void connectNodes(Graph g, Resource node, Resource target, Map resource2nodes) {
		Node targetNode = (Node)resource2nodes.get(target);
		if(targetNode == null) {
			String targetAcc = generateLabel(target);
	        String type = "intact";
			
			targetNode = g.addNode();
	        targetNode.setString("label", targetAcc);
	        targetNode.setString("type", type);
			resource2nodes.put(target, targetNode);
			
			graphVizScript.append(target.getId() + " [label=\"" + targetAcc + "\"];\n");
		}
		
       	Node sourceNode = (Node)resource2nodes.get(node);
		if(sourceNode == null) {
	        String nodeAcc = generateLabel(node);
	        String type = "intact";
			
			sourceNode = g.addNode();
	        sourceNode.setString("label", nodeAcc);
	        sourceNode.setString("type", type);
			resource2nodes.put(node, sourceNode);
			
			graphVizScript.append(node.getId() + " [label=\"" + nodeAcc + "\"];\n");
		}
       	// Each call adds a new edge and a new DOT edge, even when the pair is already linked.
       	g.addEdge(sourceNode, targetNode);
		graphVizScript.append(node.getId() + " -> " + target.getId() + ";\n");
}
	
    /**
     * Depth-limited expansion that links node to all of its interaction partners. For depth 2 from
     * A, A is linked to each partner, and each new partner is linked to its own partners.
     */
    public static void generateInteractionsNetwork(Graph g, Resource node, Map resource2nodes, int depth) {
		if (includedProperties == null) {
			try {
				init();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
		if(depth == 0) {
			return;
		}
		
		Set targets = collectInteractingTargets(node);
		if(targets == null) {
			return;
		}
		
		for(Iterator targets_it = targets.iterator(); targets_it.hasNext(); ) {
			Resource target = (Resource)targets_it.next();
			if(target.equals(node)) {
				continue;
			}
			// Whether the target is known must be checked before connectNodes, because
			// connectNodes puts it into the map. Only resources seen for the first time are
			// expanded further, which stops cycles.
			boolean knownTarget = (resource2nodes.get(target) != null);
			connectNodes(g, node, target, resource2nodes);
			
			if(!knownTarget) {
				generateInteractionsNetwork(g, target, resource2nodes, depth-1);
			}
		}
		}
	
    /**
     * Drops every type that is a transitive superclass of another type in the collection. For
     * {Protein, Molecule} where Protein is a subclass of Molecule, only {Protein} is kept. String
     * values are kept as they are, and null gives null.
     */
    private static Set keepMostSpecific(Collection resourceTypes) {
    	if(resourceTypes == null) {
    		return null;
    	}
    	
    	Set kept = new HashSet(resourceTypes);
    	
    	Iterator it = resourceTypes.iterator();
    	while(it.hasNext()) {
    		Entity ent = (Entity)it.next();
    		if(ent instanceof StringValue) {
    			continue;
    		}
    		try {
	    		Resource res = (Resource)ent;
	    		// The subclass targets are followed transitively, so grandparents are removed too.
	    		// A failing lookup is printed and leaves that type's superclasses in place.
	    		Set superClasses = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
	    		if(superClasses == null) {
	    			continue;
	    		}
	    		kept.removeAll(superClasses);
    		} catch(AllontoException e) {
    			e.printStackTrace();
    		}
    	}
    	
    	return kept;
    }
	
    /**
     * String values are labelled by their value. A concrete resource gets a name or a shortened
     * accession, and any other resource gets "?". Every resource result is cached.
     */
    private static String generateLabel(Entity ent) {
    	if(ent instanceof StringValue) {
    		return ((StringValue)ent).getValue();
    	}
    	if(resourcesDisplayLabel.get(ent) != null) {
    		return (String)resourcesDisplayLabel.get(ent);
    	}
    	Resource res = (Resource)ent;
    	if(res.isConcrete()) {
    		try {
    			// Tries three naming properties in order, each including its sub-properties, and
    			// moves to the next only when the previous one found nothing.
    			Set names = res.getTargets(resourceFactory.getNameProperty(), Resource.USE_SUBPROPERTIES);
    			if(names == null || names.isEmpty()) {
    				names = res.getTargets(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:name"), Resource.USE_SUBPROPERTIES);
    			}
    			if(names == null || names.isEmpty()) {
    				names = res.getTargets(resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label"), Resource.USE_SUBPROPERTIES);
    			}
    			if(names != null && !names.isEmpty()) {
					// keep the shortest name
					Iterator it = names.iterator();
					// Keeps the shortest name. On equal lengths, the one met first in iteration
					// order wins.
					String namesString = ((StringValue)it.next()).getValue();
					while(it.hasNext()) {
						String name = ((StringValue)it.next()).getValue();
						if(name.length() < namesString.length()) {
							namesString = name;
						}
					}
    				resourcesDisplayLabel.put(ent, namesString);
    				System.out.println("generated label for " + res.getAcc() + " = " + namesString);
    				return namesString;
    			}
    		} catch(AllontoException e) {
    			e.printStackTrace();
    		}
    		String acc = res.getAcc();

    		// strip the namespace part of the accession
    		{
    			// Keeps the text after the last '#', or else after the last ':', so
    			// "urn:lsid:x:y:P12345" becomes "P12345". A separator found only at index 0 leaves
    			// the accession whole.
    			int cutIndex = acc.lastIndexOf("#");
    			if(cutIndex > 0) {
    				acc = acc.substring(cutIndex+1);
    			} else {
    				cutIndex = acc.lastIndexOf(":");
    				if(cutIndex > 0) {
    					acc = acc.substring(cutIndex+1);
    				}
    			}
    		}

    		resourcesDisplayLabel.put(ent, acc);
    		System.out.println("generated label for " + res.getAcc() + " = " + acc);
    		return acc;
    	} else {
    		// The "?" label is cached as well, so the resource is not looked up again.
    		resourcesDisplayLabel.put(ent, "?");
    		System.out.println("generated label for " + res.getAcc() + " = ?");
    		return "?";
    	}
    }
	
    /**
     * Loads a class by name and turns a ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class class$(String className) {
	try {
	    return Class.forName(className);
	} catch(ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }	
}

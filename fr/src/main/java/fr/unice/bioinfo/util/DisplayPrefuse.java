/*
 * Reads protein accessions and scored annotation lines from standard input, then shows the
 * proteins and the annotation targets linked to them as an animated prefuse graph, while also
 * building a GraphViz DOT script. main fills the static includ map of link name to property path,
 * opens a Hibernate session, parses the input, and hands the graph to createStartNodes, then
 * GraphQueryForInteractions.generateGraph with depth 2, then the local generateGraph. All of these
 * share one resource2nodes map from entity to graph node, and the local code looks an entity up
 * there before creating a node, so each entity it adds gets one node. createStartNodes and
 * connectNodes append DOT lines to graphVizScript, which main writes to a file at the end when the
 * GRAPHVIZOUT property is set. generateLabel caches resource labels in resourcesDisplayLabel.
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
import javax.swing.JSplitPane;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.GroupAction;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.graph.ForceDirectedLayout;
import prefuse.activity.Activity;
import prefuse.controls.DragControl;
import prefuse.controls.FocusControl;
import prefuse.controls.NeighborHighlightControl;
import prefuse.controls.PanControl;
import prefuse.controls.ZoomControl;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Schema;
import prefuse.data.Table;
import prefuse.data.tuple.TupleSet;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.util.force.ForceSimulator;
import prefuse.util.ui.JForcePanel;
import prefuse.visual.EdgeItem;
import prefuse.visual.VisualItem;

/**
 * Displays a subgraph starting from different nodes, expanding using
 * different links. The source read from standard input is a list of protein
 * accessions, followed by a list of annotations. Objects linked to the
 * proteins through one of the known links are shown.
 */
public class DisplayPrefuse  {

    private static Log log = LogFactory.getLog(DisplayPrefuse.class);
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    /**
     * Label cache keyed by entity, filled only by generateLabel on its name-lookup,
     * accession-fallback and "?" paths; pubmed and fixed-accession labels are recomputed on each
     * call.
     */
    private static Map resourcesDisplayLabel = new HashMap();

    // link name -> property path
    
    static Map includ = new HashMap();
    
    /**
     * Body of the DOT graph, one node or edge statement per line; main wraps it in "digraph G {
     * ... }" when writing.
     */
    static StringBuffer graphVizScript = new StringBuffer();
    // an annotation is kept when one of its two values is at most this cutoff
    private static double cutoff = 0.5;

    
    /**
     * Input lines are "NODE=<accession>" for start proteins and
     * "ANNOT=<link>,<target>,<moreThanK>,<lessThanK>" for annotations; lines starting with "#" and
     * any other lines are skipped.
     */
    public static void main (String[] args) throws Exception {
// put here the input properties
	List propertyPath = new ArrayList();
	// Each list is an ordered property path given to Resource.getTargets in generateGraph; for
	// example "meshAnnotation" follows seeAlso, then locatedOn, then annotation. The map keys must
	// match the link names used in ANNOT lines.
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


	
	// A failure to open the session is only printed and the run goes on.
	try {
	    HibernateUtil.createDefaultSession();
	} catch (HibernateException he) {
	    he.printStackTrace();
	}
	
	
	// get up the data
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	Set proteinNodes = new HashSet();
	Map overTargets = new HashMap();
	Map underTargets = new HashMap();
	String specieAcc = null;
	String line;
	
	while ((line = in.readLine()) != null) {
	    // Every input line is echoed to standard error before it is parsed.
	    System.err.println(line);
	    if (line.startsWith("#")) {
	    } else if (line.startsWith("NODE=")) {
		String nodeAcc = line.substring(5).trim();
		// Accessions that the factory does not resolve give null and are dropped without notice.
		Resource res = resourceFactory.getResource(nodeAcc, false);
		if (res != null) {
		    proteinNodes.add(res);
		}
	    } else if (line.startsWith("ANNOT=")) {
		String annot = line.substring(6).trim();
		// Fewer than four comma-separated tokens make nextToken throw, and a non-numeric score
		// makes parseDouble throw; either ends main.
		StringTokenizer st = new StringTokenizer(annot, ",");
		
		String propName = st.nextToken();
		String targetAcc = st.nextToken();
		double moreThanK = Double.parseDouble(st.nextToken());
		double lessThanK = Double.parseDouble(st.nextToken());
		
		// With cutoff 0.5: scores 0.2,0.9 go only to overTargets; 0.7,0.3 go only to underTargets;
		// 0.3,0.4 go to both; 0.6,0.8 are dropped here.
		if (moreThanK > cutoff  && lessThanK > cutoff) {continue;}
		Entity target = null;
		
		// A quoted target names a string value, so "\"kinase\"" looks up the literal kinase with
		// the quotes stripped; anything else is taken as a resource accession.
		if (targetAcc.startsWith("\"")) {
		    target = resourceFactory.getStringValue(targetAcc.substring(1, targetAcc.length()-1), false);
		} else {
		    target = resourceFactory.getResource(targetAcc, false);
		}

		// Both maps group kept targets by link name, so one target may appear under several links
		// and in both maps.
		if (moreThanK <= cutoff) {
		    Set targets = (Set) overTargets.get(propName);
		    if (targets == null) {
			targets = new HashSet();
			overTargets.put(propName, targets);
		    }
		    targets.add(target);
		}
		if (lessThanK <= cutoff) {
		    Set targets = (Set) underTargets.get(propName);
		    if (targets == null) {
			targets = new HashSet();
			underTargets.put(propName, targets);
		    }
		    targets.add(target);
		}
	    }
	}
	Graph graph = new Graph(); 
	
	Schema sch = new Schema(); 
	// Every node carries a label, read by the LabelRenderer, and a type, read by the fill and edge
	// color actions; both default to the empty string.
	sch.addColumn("label", loadClass("java.lang.String"), "");
	sch.addColumn("type", loadClass("java.lang.String"), "");
	
	graph.getNodeTable().addColumns(sch);
	
	// Start nodes are created first so connectNodes finds the proteins in resource2nodes. Only
	// overTargets feeds the local generateGraph.
	Map resource2nodes = createStartNodes(graph, proteinNodes);
	GraphQueryForInteractions.generateGraph(graph, proteinNodes, resource2nodes, 2);
	generateGraph(graph, proteinNodes, overTargets, resource2nodes);
	

	// Prints the column names of the edge and node tables to standard output.
	Table table = graph.getEdgeTable();
	System.out.println("edge table");
	for (int i=0; i<table.getColumnCount(); i++) {
	    System.out.println("col="+i+" name="+table.getColumnName(i));
	}
	table = graph.getNodeTable();
	System.out.println("node table");
	for (int i=0; i<table.getColumnCount(); i++) {
	    System.out.println("col="+i+" name="+table.getColumnName(i));
	}

	// create a new Visualization for our graph
	Visualization vis = new Visualization();
	vis.add("graph", graph);

	// The first visual item is given a start position of (10,10) scaled by scale and fixed, so the
	// force layout does not move it.
	Iterator it = vis.items();
	VisualItem vi = (VisualItem)it.next();
	
	double scale = 1.; 
	vi.setStartX(10. * scale);
	vi.setStartY(10. * scale);
	vi.setFixed(true);

	// to put the first node in place

	
	
	// create a new LabelRenderer which draws Node labels. We
	// pass it the name of the field to use as
	// the label text.
	LabelRenderer r = new LabelRenderer("label");
	r.setRoundedCorner(8, 8); // round the corners

	// create a new default renderer factory
	// return our name label renderer as the default for all non-EdgeItems
	// includes straight line edges for EdgeItems by default
	vis.setRendererFactory(new DefaultRendererFactory(r));

	// define a color palette
	int[] palette = new int[] {
	    ColorLib.rgb(190,190,255),
	    ColorLib.rgb(000,000,255),
	    ColorLib.rgb(000,000,255),
	    ColorLib.rgb(255,255,255),
	    ColorLib.rgb(128,128,128),
	    ColorLib.rgb(255,0,0),
	};

	// Fill color follows the node type, and a highlighted node is orange whatever its type. Any
	// type without a branch here, including "mesh" set by connectNodes, gets 0.
	ColorAction fill = new ColorAction("graph.nodes", 
					   VisualItem.FILLCOLOR) {
		public int getColor(VisualItem item) {
		    if (item.isHighlighted())
			return ColorLib.rgb(255,200,125);
		    String type = item.getString("type");
		    if (type.equals("start")) {
			return ColorLib.rgb(190,190,255);
		    } else if (type.equals("text")) {
			return ColorLib.rgb(190,190,000);
		    } else if (type.equals("go")) {
			return ColorLib.rgb(255,190,190);
		    } else if (type.equals("keyword")) {
			return ColorLib.rgb(255,228,228);
		    } else if (type.equals("intact")) {
			return ColorLib.rgb(228,228,255);
		    } else if (type.equals("pubmed")) {
			return ColorLib.rgb(190,255,190);
		    } else if (type.equals("unknown")) {
			return ColorLib.rgb(255,228,228);
		    }
		    return 0;
		}
	    };

    ColorAction text = new ColorAction("graph.nodes", 
				       VisualItem.TEXTCOLOR,
				       ColorLib.gray(0));

    // Edges are blue when both ends are start proteins or either end is an intact node, and light
    // gray otherwise.
    ColorAction edges = new ColorAction("graph.edges", 
				       VisualItem.STROKECOLOR,
				       ColorLib.gray(200)) {
	    public int getColor(VisualItem item) {
		EdgeItem ei = (EdgeItem)item;
		if (ei.getSourceItem().getString("type").equals("start") &&
		    ei.getTargetItem().getString("type").equals("start")) {
		    return ColorLib.rgb(0,0,255);
		} else if (ei.getSourceItem().getString("type").equals("intact") ||
			   ei.getTargetItem().getString("type").equals("intact")) {
		    return ColorLib.rgb(0,0,255);
		} else {
		    return ColorLib.gray(200);
		}
	    }
	};


    // assign the colors to the itemAction
    ActionList color = new ActionList();
    // The color list runs once; fill is also placed in the endless layout list so highlight
    // changes are repainted on every layout step.
    color.add(fill);
    color.add(text);
    color.add(edges);


    // -- 4. the layout --------------------------------------------------------

    ActionList layout = new ActionList(Activity.INFINITY);

    ForceDirectedLayout fdl = new ForceDirectedLayout("graph", true);
    ForceSimulator fsim = fdl.getForceSimulator();
    // Sets parameter 0 of the simulator's first force to -1.2; since the same simulator is handed
    // to the JForcePanel below, the panel shows and edits these live values.
    fsim.getForces()[0].setParameter(0, -1.2f);
    
    ForceSimulator m_sim = new ForceSimulator();
    layout.add(fdl);

    layout.add(fill);
    
    layout.add(new RepaintAction());

    // add the actions to the visualization
    vis.putAction("color", color);
    vis.putAction("layout", layout);

    // -- 4. the display and interactive controls ------------------------------

    Display display = new Display(vis);
    display.setSize(720, 500); // set display size
    display.addControlListener(new DragControl()); // drag items around
    display.addControlListener(new PanControl());  // pan with background drag
    display.addControlListener(new NeighborHighlightControl());
    display.addControlListener(new ZoomControl()); // zoom with vertical drag
    // A single click sets the focus item and runs the "layout" action.
    display.addControlListener(new FocusControl(1, "layout"));

   // create a new window to hold the visualization
    JFrame frame = new JFrame("prefuse example");
    // ensure application exits when window is closed
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    JForcePanel panel = new JForcePanel(fsim);
    
    JSplitPane split = new JSplitPane();
    split.setLeftComponent(display);
    split.setRightComponent(panel);
    
    frame.getContentPane().add(split);

    frame.pack();           // layout components in window
    frame.setVisible(true); // show the window

    // assign the colors
    vis.run("color");  
    // start up the animated layout
    vis.run("layout");

    // The session is closed right after the window is shown, while the layout goes on running
    // under prefuse's activity scheduler.
    HibernateUtil.closeSession();

    // The DOT file is written only when the GRAPHVIZOUT system property is set and non-empty, and
    // any existing file is overwritten.
    String outFile = System.getProperty("GRAPHVIZOUT");
    if (outFile != null && !outFile.equals("")) {
	try {
	    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter (outFile, false)));
	    out.println("digraph G {\n"+graphVizScript.toString()+"}");
	    out.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}    
    }
}    



	/**
	 * Creates one "start" node per protein labelled by generateLabel, registers it in a new
	 * resource2nodes map and emits a boxed DOT node named by the entity id; the returned map is
	 * then shared with the later graph builders.
	 */
	private static Map createStartNodes(Graph g, Set nodes) {
	    Map resource2nodes = new HashMap();
	    
	    for (Iterator nodes_it = nodes.iterator(); nodes_it.hasNext(); ) {
		Resource n = (Resource) nodes_it.next();
		Node gn = g.addNode();
		gn.setString("label", generateLabel(n));
		gn.setString("type", "start");
		
		resource2nodes.put(n, gn);
		graphVizScript.append(n.getId()+" [label=\""+generateLabel(n)+"\", shape=box, fontsize=8];\n");
	    }

	    return resource2nodes;
	}

 	/**
	 * For each link, connects every resource node to those of its targets
	 * through that link which are among the link's kept targets.
	 */
 	private static void generateGraph(Graph g, Set resourceNodes, Map links, Map resource2nodes) {
	    // look for all links
	    for (Iterator links_it = links.entrySet().iterator(); links_it.hasNext(); ) {
		// Each entry pairs a link name with the set of targets kept for it from the input.
		Map.Entry entry = (Map.Entry) links_it.next();
		String propName = (String)entry.getKey();
		Set targets = (Set)entry.getValue();
		
		for (Iterator node_it = resourceNodes.iterator(); node_it.hasNext(); ) {
		    Resource n = (Resource) node_it.next();
		    // Follows the link's property path from the protein; a null result means the protein
		    // has no targets there.
		    Set nodeTargets = n.getTargets((List)includ.get(propName));
		    if (nodeTargets == null) continue;
		    // expand adds superclasses and sameAs partners before the filter, so a protein
		    // classified with a subterm is still joined to an input target that is its superclass.
		    // Example: targets {T}, T's superclass S, kept {S} gives {T, S} and keeps S.
		    nodeTargets = expand(nodeTargets);
		    nodeTargets.retainAll(targets);

		    // connect the node to each of its kept targets
		    for (Iterator nodeTargets_it = nodeTargets.iterator(); nodeTargets_it.hasNext(); ) {
			Entity target = (Entity) nodeTargets_it.next();
			// Targets are a set here, so each pair is joined once per link, but a target kept
			// under two links gets a second edge.
			connectNodes(g, n, target, resource2nodes);
		    }
		}
		
	    } // for props
	    
	}


      /**
     * Remove un-necessary classes for the classification. i.e. if a Bear is
     * also an Animal, Animal is removed from the list of classes.
     * @param resourceTypes a list of resources (RDF Classes)
     */
    private static Set keepMostSpecific(Collection resourceTypes) {
	// A null collection gives null; otherwise the result is a new set, so the argument is left
	// untouched.
	if (resourceTypes == null) {return null;}
	Set kept = new HashSet(resourceTypes);

	for (Iterator it = resourceTypes.iterator(); it.hasNext();) {
	    Entity ent = (Entity) it.next();
	    
	    if (ent instanceof StringValue)
		continue;

	    try {
		Resource res = (Resource)ent;
		// A string value has no superclasses and is always kept. With {Bear, Animal}, Animal is
		// among Bear's transitive superclasses and is removed; on a lookup exception the entity's
		// superclasses are left in.
		Set superClasses = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
		
		if (superClasses == null) {continue;}
		
		kept.removeAll(superClasses);

	    } catch (AllontoException e) {
		e.printStackTrace();
	    }
	}
	return kept;
    }

  
    /**
     * Order of checks: string value, cache, pubmed prefix, fixed accessions, then name lookup for
     * concrete resources; a non-concrete resource is labelled "?".
     */
    private static String generateLabel(Entity ent) {
	if (ent instanceof StringValue) {
	    return ((StringValue)ent).getValue();
	}
	if (resourcesDisplayLabel.get(ent)!= null) {
	    return (String)resourcesDisplayLabel.get(ent);
	}

	Resource res = (Resource) ent;
	String acc = res.getAcc();
	if (acc.startsWith("urn:lsid:pubmed:")) {
	    // Strips the 16-character pubmed prefix, so "urn:lsid:pubmed:123" is labelled "123".
	    return acc.substring(16);
	}
	
	if (acc.equals("urn:lsid:uniprot.org:uniprot:P55774")) {return "CCL18";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:O75448")) {return "THRAP4";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q99741")) {return "CDC6";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:P49720")) {return "PSMB3";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q15648")) {return "PPARBP";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q13085")) {return "ACACA";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q9Y2R4")) {return "DDX52";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q92791")) {return "SC65";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:P78356")) {return "PIP5K2B";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:P04626")) {return "ERBB2";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q14451")) {return "GRB7";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:O95147")) {return "DUSP14";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:O14512")) {return "SOCS7";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q8WU54")) {return "MGC19764";}
	if (acc.equals("urn:lsid:uniprot.org:uniprot:Q969T7")) {return "MGC20781";}
	    
	if (res.isConcrete()) {
	    try {
		// look for a name
		Set names = res.getTargets(resourceFactory.getNameProperty(), Resource.USE_SUBPROPERTIES);
		// Name sources are tried in turn, moving on only when the previous one gave null or
		// nothing; each found name is cast to StringValue.
		if (names == null || names.isEmpty()) {
		    names = res.getTargets(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:name"), Resource.USE_SUBPROPERTIES);
		}
		if (names == null || names.isEmpty()) {
		    names = res.getTargets(resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label"), Resource.USE_SUBPROPERTIES);
		}
		
		// The shortest name not starting with "GO:" wins, and on equal length the earlier one
		// stays. With names {"GO:1", "kinase activity", "kinase"} the label is "kinase". Set order
		// decides which name is first. A lone "GO:" name is the label.
		if (names != null && ! names.isEmpty()) {
		    Iterator it = names.iterator();
		    String namesString = ((StringValue)it.next()).getValue();
		    if (namesString.startsWith("GO:") && it.hasNext()) {
			namesString = ((StringValue)it.next()).getValue();
		    }
		    while (it.hasNext()) {
			String name = ((StringValue)it.next()).getValue();
			if (name.length() < namesString.length() && !name.startsWith("GO:")) {
			    namesString = name;
			}
		    }
		    resourcesDisplayLabel.put(ent, namesString);
		    System.out.println("generated label for "+res.getAcc()+" = "+namesString);
		    return namesString;
		}
	    } catch (AllontoException e) {
		e.printStackTrace();
	    }

	    // else return beyond # or :
	    int cutIndex = acc.lastIndexOf("#");
	    // Keeps the text after the last "#", or else after the last ":", so
	    // "urn:lsid:uniprot.org:uniprot:P1" gives "P1". A separator at index 0 is not cut.
	    if (cutIndex > 0) {
		acc = acc.substring(cutIndex+1);
	    } else {
		cutIndex = acc.lastIndexOf(":");
		if (cutIndex > 0) {
		    acc = acc.substring(cutIndex+1);
		}
	    }	    
	    resourcesDisplayLabel.put(ent, acc);  
	    System.out.println("generated label for "+res.getAcc()+" = "+acc);

	    return acc;
	    }  else {
		resourcesDisplayLabel.put(ent, "?");
		System.out.println("generated label for "+res.getAcc()+" = ?");
		return "?";
	    }
    }



    /**
     * Superclasses are added first, then sameAs partners of that enlarged set; null input gives
     * null. The result is a new set, so retainAll in generateGraph leaves the set returned by
     * getTargets alone.
     */
    private static Set expand (Collection list) {
   	return expandWithSameAs(expandWithSuperClasses(list));
    }


    /**
     * Expands a list of resources with their superclasses
     */
    private static Set expandWithSuperClasses(Collection list) {
	// Only resources are looked up; string values and other entities add nothing, yet every
	// original element is put back by the final addAll.
	if (list == null) {return null;}
	Set expanded = new HashSet();
	Iterator it = list.iterator();
	while (it.hasNext()) {
	    Entity ent = (Entity) it.next();
	    if (ent instanceof StringValue) {
		continue;
	    }
	    if (!(ent instanceof Resource)) {
		log.error ("the entity is of type " + ent.getClass());
		continue;
	    } 
	    Resource res = (Resource) ent;
	    Set superTypes = null;
	    try {
		// A lookup exception is ignored, so that resource simply adds no superclasses.
		superTypes = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
	    } catch (AllontoException e) {
	    }
	    if (superTypes != null) {expanded.addAll(superTypes);}
	} 

	expanded.addAll(list);
	return expanded;
    }
    
	
    /**
     * Expands a list of resources with their same as links
     */
    private static Set expandWithSameAs(Collection list) {
	if (list == null) {return null;}
	Set expanded = new HashSet();
	for (Iterator it = list.iterator(); it.hasNext(); ) {
	    Entity ent = (Entity) it.next();
	    if (ent instanceof StringValue) {
		continue;
	    }
	    if (!(ent instanceof Resource)) {
		log.error ("the entity is of type " + ent.getClass());
		continue;
	    } 
	    Resource res = (Resource) ent;
	    Set sameAs = null;
	    try {
		// Only direct sameAs targets are added, one step, not their own sameAs partners.
		sameAs = res.getTargets(resourceFactory.getSameAsProperty());
	    } catch (AllontoException e) {
		e.printStackTrace();
	    }
	    if (sameAs != null) {expanded.addAll(sameAs);}
	} 
	
	expanded.addAll(list);
	return expanded;
	    
    }
    

    /**
     * Reuses the registered node of each end or creates one, then always adds an edge and a DOT
     * edge between the entity ids.
     */
    private static void connectNodes(Graph g, Resource node, Entity target, Map resource2nodes) {
        Node targetNode = (Node)resource2nodes.get(target);
        if (targetNode == null) {
	    String targetAcc = null;
	    // New target nodes are typed from the accession prefix; go, keyword, mesh and pubmed
	    // targets get a generated label, while intact and unknown targets keep the raw accession;
	    // a string value becomes a "text" node labelled with its value.
	    String type = "text";
	    if (target instanceof Resource) {
		targetAcc = ((Resource)target).getAcc();
		if (targetAcc.startsWith("urn:lsid:uniprot.org:go:")) {
		    type = "go";
		    targetAcc = generateLabel(target);
		} else if (targetAcc.startsWith("urn:lsid:uniprot.org:keywords")) {
		    type = "keyword";
		    targetAcc = generateLabel(target);
		} else if (targetAcc.startsWith("urn:lsid:uniprot.org:intact")) {
		    type = "intact";
		} else if (targetAcc.startsWith("http://www.mesh.org")) {
		    type = "mesh";
		    targetAcc = generateLabel(target);
		} else if (targetAcc.startsWith("urn:lsid:pubmed:")) {
		    type = "pubmed";
		    targetAcc = generateLabel(target);
		} else {
		    type = "unknown";
		}
	    } else if (target instanceof StringValue) {
		targetAcc = ((StringValue)target).getValue();
	    }

            targetNode = g.addNode();
	    targetNode.setString("label", targetAcc);
	    targetNode.setString("type", type);
            resource2nodes.put(target, targetNode);
	    graphVizScript.append(target.getId()+" [label=\""+targetAcc+"\"];\n");
        }
        Node sourceNode = (Node)resource2nodes.get(node);
        // A source not registered yet is created as an "intact" node.
        if (sourceNode == null) {
	    String nodeAcc = generateLabel(node);
            String type = "intact";
	    
            sourceNode = g.addNode();
	    sourceNode.setString("label", nodeAcc);
	    sourceNode.setString("type", type);
            resource2nodes.put(node, sourceNode);
	    graphVizScript.append(node.getId()+" [label=\""+nodeAcc+"\"];\n");
        }
        g.addEdge(sourceNode, targetNode);
	graphVizScript.append(node.getId()+" -> "+target.getId()+";\n");
    }


    /**
     * Turns the checked ClassNotFoundException into an Error so schema setup needs no try block.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // ------------------------------------------------------------------------

    /**
     * Set spanning tree root at the focus item.
     */
    public static class TreeRootAction extends GroupAction {
        public TreeRootAction(String graphGroup)
        {
            super(graphGroup);
        }
        /**
         * Finds the first focus tuple that belongs to this action's graph group and asks the graph
         * for a spanning tree rooted there; with no focus, or none in the graph, nothing happens.
         */
        public void run(double frac)
        {
            TupleSet focus = m_vis.getGroup(Visualization.FOCUS_ITEMS);
            if (focus == null || focus.getTupleCount() == 0)
                return;

            Graph g = (Graph)m_vis.getGroup(m_group);
            Node f = null;
            Iterator tuples = focus.tuples();
            // f is reset to null after each tuple outside the graph, so leaving the loop without a
            // match leaves f null.
            while ( tuples.hasNext() && !g.containsTuple(f = (Node)tuples.next()) ) {
                f = null;
            }
            if ( f == null )
                return;
            else
                g.getSpanningTree(f);
        }
    } // end of class TreeRootAction

}

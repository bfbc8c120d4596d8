/*
 * Reads start-node accessions from standard input, looks them up as resources, reports which types
 * and which reachable entities they share, and writes the connecting paths as a Graphviz digraph.
 * main first scores inherited types by the fraction of start nodes that hold them.
 * searchShortestPath then grows a breadth-first frontier from every start node, one arc level per
 * round for four rounds, and scores each reached entity the same way. displayResult prints
 * entities in descending score bands; while the static globalPath is set by the search, it also
 * prints each entity's paths and merges them into resultGraph, which generateGraphViz turns into
 * DOT text. Everything displayed, together with its sameAs and superclass targets, goes into
 * alreadyDisplayedGlobal, which prunes later rounds so that each round only reports newly shared
 * entities.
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

import net.sf.hibernate.HibernateException;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphQueryShortestPath {

    private static Log log = LogFactory.getLog(GraphQueryShortestPath.class);
    /**
     * Supplies the resources looked up from accessions and the sameAs, subClass and name
     * properties used for expansion and labelling.
     */
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    static int maxResults = 100;

    static double proportionOfSimilarity = 0.8;

    /**
     * Holds every entity printed by displayResult plus the sameAs and transitive superclass
     * targets of printed resources. searchShortestPath strips these from its frontiers and refuses
     * them as new targets, so an entity reported in one round is not reported or expanded again.
     */
    static Set alreadyDisplayedGlobal = new HashSet();

    /**
     * Properties in this set are never followed by searchShortestPath; membership is tested on the
     * property resource itself, not its accession.
     */
    static Set usedProperties = new HashSet();

    /**
     * Accessions of properties that searchShortestPath never follows; it is filled in main before
     * the search starts.
     */
    static Set excludedProperties;


    /**
     * Entities already declared as DOT nodes, so that each node gets exactly one declaration line
     * however many arcs touch it.
     */
    static Set graphVizDisplayedNodes = new HashSet();
    /**
     * DOT body built up by the graph generators; main wraps it in the digraph braces only at the
     * end.
     */
    static StringBuffer graphVizScript = new StringBuffer();
    /**
     * Union of all printed paths, keyed by source resource, then by property, giving the set of
     * targets reached over that property.
     */
    static Map resultGraph = new HashMap();

    /**
     * Maps each start node to a map from reached entity to its path, a list of {property, target}
     * pairs. It is non-null only while searchShortestPath calls displayResult, which is what makes
     * displayResult print paths and fill resultGraph.
     */
    static Map globalPath = null;

    static int graphViznbGraphs = 0;

    /**
     * Destination for the DOT script when the OUT property names a file; it stays null otherwise,
     * and the script goes to standard output.
     */
    private static PrintWriter out = null;

    /**
     * Input resources that resolved. displayResult ranks them at 100% whatever their score, and
     * generateGraphViz draws them as boxes.
     */
    private static Set startNodes;



    public static void main(String[] args) throws Exception {

        // If OUT is unset or empty, or the file cannot be opened, out stays null and the graph is
        // printed to standard output instead.
        String outFile = System.getProperty("OUT");
        if(outFile != null && !outFile.equals("")) {
            try{
                out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, false)));
            }catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Properties are matched here by accession string, so a property is skipped only if its
        // getAcc value equals one of these exactly.
        excludedProperties = new HashSet();
        excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#DATA-SOURCEINT");
        excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#ORGANISMINT");
        excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#CELLULAR-LOCATIONINT");
        excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#EVIDENCE");
        excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#EVIDENCE");
        excludedProperties.add("http://www.w3.org/2002/07/owl#sameAs");
        excludedProperties.add("http://www.unice.fr/bioinfo/owl/biowl#superClassOf");

        excludedProperties.add("urn:lsid:uniprot.org:ontology:database");
        excludedProperties.add("urn:lsid:uniprot.org:ontology:citation");
        excludedProperties.add("http://www.w3.org/2000/01/rdf-schema#comment");
        excludedProperties.add("urn:lsid:uniprot.org:ontology:status");

        excludedProperties.add("urn:lsid:uniprot.org:ontology:range");
        excludedProperties.add("urn:lsid:uniprot.org:ontology:method");
        excludedProperties.add("urn:lsid:uniprot.org:ontology:substitution");


        // Input is read to end of stream and each line is echoed to stderr. Lines starting with
        // "#" are comments, a line "NODE=acc" contributes acc with surrounding blanks trimmed, and
        // all other lines are ignored.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        Set nodesAcc = new HashSet();
        while((line = in.readLine()) != null) {
            System.err.println(line);
            if(line.startsWith("#")) continue;
            // Collected in a set, so repeated accessions count once; two identical NODE lines
            // therefore fail the size check below.
            if(line.startsWith("NODE=")) nodesAcc.add(line.substring(5).trim());
        }

        // Checked before any database session is opened, so a bad input exits without touching
        // persistence.
        if(nodesAcc.size() < 2) {
            System.out.println("at least two nodes must be specified");
            System.exit(1);
        }


        // A failed session creation is only printed, and the lookups below then run regardless.
        try {
            HibernateUtil.createDefaultSession();
        } catch (HibernateException he) {
            he.printStackTrace();
        }

        startNodes = new HashSet();

        Iterator it = nodesAcc.iterator();
        while(it.hasNext()) {
            String nodeAcc = (String)it.next();
            // Accessions that do not resolve are reported and dropped, so the second check below
            // counts only the resources that were actually found.
            Resource node = resourceFactory.getResource(nodeAcc,false);
            if(node == null) {
                System.out.println("node "+nodeAcc+" not found");
                continue;
            }
            startNodes.add(node);
        }
        if(startNodes.size() < 2) {
            System.out.println("Less than Two nodes identified");
            System.exit(1);
        }

        // The bag counts a type once per start node that has it, because each node contributes a
        // set.
        Bag allTypes = new HashBag();
        it = startNodes.iterator();
        while(it.hasNext()) {
            Resource node = (Resource)it.next();
            Set nodeTypes = node.getInheritedResourceTypes();
            if (null != nodeTypes) {
                allTypes.addAll(nodeTypes);
            }
        }

        it = allTypes.uniqueSet().iterator();
        Map commonTypes = new HashMap();
        while(it.hasNext()) {
            Object elt = it.next();
            // Score is the fraction of start nodes sharing the type; for example, a type inherited
            // by 2 of 3 nodes scores 2/3 ≈ 0.67 and is listed under the 60% band.
            commonTypes.put(elt,new Double((double)allTypes.getCount(elt)/startNodes.size()));
        }
        // globalPath is still null here, so only the type lists are printed, but the displayed
        // types and their superclasses enter alreadyDisplayedGlobal and will not be offered as
        // search results later.
        if(!commonTypes.isEmpty()) displayResult("Objects of type ",commonTypes);

        usedProperties.remove("urn:lsid:uniprot.org:ontology:interactsWith");

        // Depth 4 gives four breadth-first rounds, each one arc level further from every start
        // node.
        searchShortestPath(startNodes,4);

        // Must run after the search, because it reads resultGraph, which only the search's
        // displays fill.
        generateGraphViz();

        HibernateUtil.closeSession();

        // The file variant gets a bare digraph header, while the standard output variant also sets
        // a size attribute.
        if(out != null) {
            out.println("digraph G {\n"+graphVizScript.toString()+"}");
            out.close();
        } else System.out.println("digraph G {\n size =\"40,40\";\n"+graphVizScript.toString()+"}");
    }

    private static void searchCommonProperties(Set resourceNodes, String mess) {
        // search common properties

        Set allProperties = new HashSet();

        // collect properties
        Iterator it = resourceNodes.iterator();
        while(it.hasNext()) {
            Resource node = (Resource)it.next();
            Set properties = node.getArcs().keySet();
            if(properties != null) allProperties.addAll(properties);
        }

        // forach of these properties, collect targets
        Iterator prop_it = allProperties.iterator();
        while(prop_it.hasNext()) {
            Resource prop = (Resource)prop_it.next();
            Bag allTargets = new HashBag();

            // globalPath is a map that keeps track of how a node was reached on this path
            globalPath = new HashMap();

            // gather targets locally and globally (allTargets keeps all options)
            Iterator node_it = resourceNodes.iterator();
            while(node_it.hasNext()) {
                Resource n = (Resource)node_it.next();
                Map path = (Map)globalPath.get(n);
                if(path == null) path = new HashMap();

                // targets expanded with their superclasses and sameAs
                Set targets = expand(n.getTargets(prop));
                if(targets != null) {
                    allTargets.addAll(targets);

                    // keeps in path how we got there
                    Iterator targets_it = targets.iterator();
                    while(targets_it.hasNext()) {
                        Entity target = (Entity)targets_it.next();
                        List pathList = new ArrayList();
                        pathList.add(new Entity[] {prop,target});
                        path.put(target,pathList);
                    }
                }
                globalPath.put(n,path);
            }

            // compute score
            Iterator allTargets_it = allTargets.uniqueSet().iterator();

            Map commonTargets = new HashMap();
            while(allTargets_it.hasNext()) {
                Object elt = allTargets_it.next();
                commonTargets.put(elt,new Double((double)allTargets.getCount(elt)/resourceNodes.size()));
            }
            boolean resultDisplayed = displayResult(mess+" -> "+prop.getAcc(),commonTargets);
            globalPath = null;
            if(resultDisplayed) usedProperties.add(prop);
        }

    }


    /**
     reformats score, displays result
     return true if results were displayed
     */

    private static boolean displayResult(String mess, Map map) {

        // Scores are sorted into cumulative bands: an entity with score 0.85 lands in the 80, 60,
        // 40 and 20 lists. Because the five calls below share one alreadyDisplayed set and run
        // from highest to lowest, it is printed only once, under its highest band.
        Collection list100 = new HashSet();
        Collection list80 = new HashSet();
        Collection list60 = new HashSet();
        Collection list40 = new HashSet();
        Collection list20 = new HashSet();

        // get all entities for all options

        Iterator map_it = map.entrySet().iterator();
        while(map_it.hasNext()) {
            Map.Entry entry = (Map.Entry)map_it.next();
            Entity target = (Entity)entry.getKey();
            double score = ((Double)entry.getValue()).doubleValue();

            // InputNodes, ever ranked 100%

            if (startNodes.contains(target)) list100.add(target);

            // Start nodes are added to the 100% list regardless of their score.
            if(score >= 1) {
                list100.add(target);
            }
            if(score >= 0.8) {
                list80.add(target);
            }

            if(score >= 0.6) {
                list60.add(target);
            }

            if(score >= 0.4) {
                list40.add(target);
            }

            // Every non-negative score passes, so the 20% list holds all entries, including those
            // below 0.2.
            if(score >= 0) {
                list20.add(target);
            }
        }

        // display entries

        boolean resultDisplayed = false;
        // Shared by the five band calls; entries marked in a higher band, with their sameAs and
        // superclasses, are suppressed in the lower ones.
        Set alreadyDisplayed = new HashSet();

        // put sameAs targets and properties targets in already displayed to avoid duplicates

        resultDisplayed |= displayResult(mess+" (at 100%)",list100,alreadyDisplayed);
        resultDisplayed |= displayResult(mess+" (at 80%)",list80,alreadyDisplayed);
        resultDisplayed |= displayResult(mess+" (at 60%)",list60,alreadyDisplayed);
        resultDisplayed |= displayResult(mess+" (at 40%)",list40,alreadyDisplayed);
        resultDisplayed |= displayResult(mess+" (at 20%)",list20,alreadyDisplayed);
        // Makes this round's displayed entities visible to later search rounds as well.
        alreadyDisplayedGlobal.addAll(alreadyDisplayed);
        return resultDisplayed;
    }

    /**
     * Prints the entities of one band that have not been shown yet and marks them shown. Returns
     * true only if something was printed, which happens only when the band held at least one
     * entity not already in alreadyDisplayed.
     */
    private static boolean displayResult(String mess, Collection list,Collection alreadyDisplayed) {

        // keep most specific types

        list = keepMostSpecific(list);

        // keepMostSpecific runs before the alreadyDisplayed filter, so a superclass is dropped
        // even if its subclass is one that gets skipped below.
        Set allContent = new HashSet();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Entity ent = (Entity)it.next();
            if(alreadyDisplayed.contains(ent)) continue;
            allContent.add(ent);

            // Marking happens while collecting, so a duplicate in the same list cannot be printed
            // twice.
            alreadyDisplayed.add(ent);

            // add sameAs, already displayed
            if(ent instanceof Resource) {
                Resource res = (Resource)ent;
                // If the sameAs lookup throws, the superclass step is also skipped for this
                // resource, and the exception is swallowed.
                try{
                    System.out.print("collecting sameAs for "+res);
                    Set sameAs = res.getTargets(resourceFactory.getSameAsProperty());
                    System.out.print("...");
                    if(sameAs != null) alreadyDisplayed.addAll(sameAs);
                    System.out.println("done");
                    // Superclasses are marked shown so that a more general type found later cannot
                    // be reported after a more specific one.
                    Set superTypes = res.getTargets(resourceFactory.getSubClassProperty(),Resource.TRANSITIVE_SEARCH);
                    if(superTypes != null) alreadyDisplayed.addAll(superTypes);

                }catch(AllontoException e) {
                }
            }
        }

        boolean resultDisplayed = false;
        if(!allContent.isEmpty()) {
            System.out.println(mess);
            List orderedContent = new ArrayList(allContent);
            for(int i = 0 ; i < orderedContent.size() ; i++) {
                Entity ent = (Entity)orderedContent.get(i);
                String entDisplay = displayEntity(ent);
                // displayEntity can return an empty string, for example a StringValue with empty
                // content, and such labels are not printed.
                if(!entDisplay.equals("")) System.out.println(entDisplay);
                // Only during searchShortestPath is globalPath set, so only then are paths printed
                // and recorded for the graph.
                if(globalPath != null) {
                    displayPaths(ent);
                    generateResultGraph(ent);
                }
            }
            resultDisplayed = true;
        }
        return resultDisplayed;

    }

    /**
     * Prints, for every start node that reached ent, the steps from that node to it. A start node
     * reporting itself has an empty path and prints only its "from" prefix.
     */
    private static void displayPaths(Entity ent) {
        Iterator node_it = globalPath.keySet().iterator();
        while(node_it.hasNext()) {
            Resource fromNode = (Resource)node_it.next();
            Map pathMap = (Map)globalPath.get(fromNode);
            if(pathMap == null) continue;

            // Start nodes that never reached this entity have no entry and are skipped.
            List path = (List)pathMap.get(ent);
            if(path == null) continue;
            System.out.print("from "+fromNode.getAcc()+" ");
            for(int i = 0 ; i < path.size() ; i++) {
                Entity[] pathStep = (Entity[])path.get(i);
                System.out.print("["+i+"]="+pathStep[0]+"->"+pathStep[1]+" ");
            }
            System.out.println();
        }
    }

    /**
     * Replays each start node's path to ent as arcs in resultGraph, so the drawn graph is the
     * union of all printed paths.
     */
    private static void generateResultGraph(Entity ent) {
        Iterator node_it = globalPath.keySet().iterator();
        while(node_it.hasNext()) {
            Resource initialNode = (Resource)node_it.next();
            Map pathMap = (Map)globalPath.get(initialNode);
            List path = (List)pathMap.get(ent);
            if(path == null) continue;
            // Each step's source is the previous step's target, starting from the start node
            // itself.
            Resource fromNode = initialNode;
            for(int i = 0 ; i < path.size() ; i++) {
                Entity[] pathStep = (Entity[])path.get(i);
                Resource property = (Resource)pathStep[0];
                Entity toNode = pathStep[1];
                // Intermediate maps and sets are created on first use and written back, so
                // repeated arcs merge into one entry.
                Map arcs = (Map)resultGraph.get(fromNode);
                if(arcs == null) arcs = new HashMap();
                Set targets = (Set)arcs.get(property);
                if(targets == null) targets = new HashSet();
                targets.add(toNode);
                arcs.put(property,targets);
                resultGraph.put(fromNode,arcs);
                // A StringValue target cannot be a source, so the walk advances only over Resource
                // targets.
                if(toNode instanceof Resource) fromNode = (Resource)toNode;
            }
        }
    }

    /**
     * Caches each entity's computed label so that its name lookup and log line happen only once.
     */
    private static Map resourcesDisplayLabel = new HashMap();

    /**
     * Emits DOT text from resultGraph: start nodes first, as boxes with their outgoing arcs, then
     * arcs from every other node.
     */
    private static void generateGraphViz() {

        // sort arc, nb of occurrences

        Bag arcsFromStartNodes = new HashBag();
        // Counts, per "propertyId-targetId" pair, how many start nodes have that arc; the start
        // node declaration is made here so that graphVizEntry later finds it already declared and
        // keeps the box shape.
        Iterator startNodes_it = startNodes.iterator();
        while(startNodes_it.hasNext()) {

            Entity startNode = (Entity)startNodes_it.next();
            if(!graphVizDisplayedNodes.contains(startNode)) {
                graphVizDisplayedNodes.add(startNode);
                String nodeLabel = displayEntity(startNode);
                graphVizScript.append(startNode.getId()+" [label=\""+nodeLabel+"\", shape=box, fontsize=8];\n");
            }


            // Start nodes that no printed path leaves have no arcs and only get their box.
            Map arcs = (Map)resultGraph.get(startNode);
            if(arcs == null) continue;
            Iterator arcs_it = arcs.entrySet().iterator();
            while(arcs_it.hasNext()) {
                Map.Entry arcs_entry = (Map.Entry)arcs_it.next();
                Resource property = (Resource)arcs_entry.getKey();
                Set targets = (Set)arcs_entry.getValue();
                Iterator targets_it = targets.iterator();
                while(targets_it.hasNext()) {
                    Entity toNode = (Entity)targets_it.next();
                    arcsFromStartNodes.add(property.getId()+"-"+toNode.getId());
                }
            }
        }

        // store what to display with cluster label
        Set arcsFromCluster1 = new HashSet();

        startNodes_it = startNodes.iterator();
        while(startNodes_it.hasNext()) {
            Entity startNode = (Entity)startNodes_it.next();
            Map arcs = (Map)resultGraph.get(startNode);
            if(arcs == null) continue;
            Iterator arcs_it = arcs.entrySet().iterator();
            while(arcs_it.hasNext()) {
                Map.Entry arcs_entry = (Map.Entry)arcs_it.next();
                Resource property = (Resource)arcs_entry.getKey();
                Set targets = (Set)arcs_entry.getValue();

                // sort out arcs by occurrences
                Iterator targets_it = targets.iterator();
                while(targets_it.hasNext()) {
                    Entity toNode = (Entity)targets_it.next();

                    double score = (double)arcsFromStartNodes.getCount(property.getId()+"-"+toNode.getId()) / startNodes.size();

                    score = 0;

                    if(score >= 1) {
                        if(!arcsFromCluster1.contains(property.getId()+"-"+toNode.getId())) {
                            Resource r = new Resource("100%");
                            r.setId(Integer.MAX_VALUE-1);
                            graphVizEntry(r,property,toNode);
                            arcsFromCluster1.add(property.getId()+"-"+toNode.getId());
                        }
                    }

                    else if(score >= 0.8) {
                        if(!arcsFromCluster1.contains(property.getId()+"-"+toNode.getId())) {
                            Resource r = new Resource("80%");
                            r.setId(Integer.MAX_VALUE-2);
                            graphVizEntry(r,property,toNode);
                            arcsFromCluster1.add(property.getId()+"-"+toNode.getId());
                        }
                    }

                    else if(score >= 0.6) {
                        if(!arcsFromCluster1.contains(property.getId()+"-"+toNode.getId())) {
                            Resource r = new Resource("60%");
                            r.setId(Integer.MAX_VALUE-3);
                            graphVizEntry(r,property,toNode);
                            arcsFromCluster1.add(property.getId()+"-"+toNode.getId());
                        }
                    }

                    else if(score >= 0.4) {
                        if(!arcsFromCluster1.contains(property.getId()+"-"+toNode.getId())) {
                            Resource r = new Resource("60%");
                            r.setId(Integer.MAX_VALUE-3);
                            graphVizEntry(r,property,toNode);
                            arcsFromCluster1.add(property.getId()+"-"+toNode.getId());
                        }
                    }

                    else if(score >= 0.2) {
                        if(!arcsFromCluster1.contains(property.getId()+"-"+toNode.getId())) {
                            Resource r = new Resource("60%");
                            r.setId(Integer.MAX_VALUE-3);
                            graphVizEntry(r,property,toNode);
                            arcsFromCluster1.add(property.getId()+"-"+toNode.getId());
                        }
                    }



                    else graphVizEntry((Resource)startNode,property,toNode);
                }
            }
        }

        // generate graph viz script

        Iterator resultGraph_it = resultGraph.entrySet().iterator();
        // Arcs from start nodes were written in the loop above, so they are skipped here to avoid
        // duplicate edges.
        while(resultGraph_it.hasNext()) {
            Map.Entry entry = (Map.Entry)resultGraph_it.next();
            Resource fromNode = (Resource)entry.getKey();
            if(startNodes.contains(fromNode)) continue;
            Map arcs = (Map)entry.getValue();
            if(arcs == null) continue;
            Iterator arcs_it = arcs.entrySet().iterator();
            while(arcs_it.hasNext()) {
                Map.Entry arcs_entry = (Map.Entry)arcs_it.next();
                Resource property = (Resource)arcs_entry.getKey();
                Set targets = (Set)arcs_entry.getValue();

                Iterator targets_it = targets.iterator();
                while(targets_it.hasNext()) {
                    Entity toNode = (Entity)targets_it.next();
                    graphVizEntry(fromNode,property,toNode);
                }
            }
        }
    }

    /**
     * Declares both endpoints once, then writes one labelled edge. A node whose label contains
     * "#_" is drawn as an unlabelled point instead of text.
     */
    private static void graphVizEntry(Resource fromNode,Resource property, Entity toNode) {
        if(!graphVizDisplayedNodes.contains(fromNode)) {
            graphVizDisplayedNodes.add(fromNode);
            String nodeLabel = displayEntity(fromNode);
            if (nodeLabel.indexOf("#_") == -1) graphVizScript.append(fromNode.getId()+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
            else graphVizScript.append(fromNode.getId()+" [shape=point];\n");
        }
        if(!graphVizDisplayedNodes.contains(toNode)) {
            graphVizDisplayedNodes.add(toNode);
            String nodeLabel = displayEntity(toNode);
            if (nodeLabel.indexOf("#_") == -1) graphVizScript.append(toNode.getId()+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
            else graphVizScript.append(toNode.getId()+" [shape=point];\n");
        }

        try{
            // For a property whose accession ends in "INT" and that has an inverse, the edge is
            // drawn reversed and labelled with the inverse, so the arrow follows the inverse
            // direction.
            if(property.getAcc().endsWith("INT") && property.hasInverse())
                graphVizScript.append(toNode.getId()+" -> "+fromNode.getId()+"[label=\""+displayEntity(property.getInverse())+"\", fontsize=8];\n");
            else
                graphVizScript.append(fromNode.getId()+" -> "+toNode.getId()+"[label=\""+displayEntity(property)+"\", fontsize=8];\n");
        }catch(Exception e) {
            // If the inverse lookup throws, the stack trace is printed and no edge is written,
            // though both nodes stay declared.
            e.printStackTrace();
        }
    }


    private static void generateGraphViz_propertyGrouped() {
        Iterator resultGraph_it = resultGraph.entrySet().iterator();
        while(resultGraph_it.hasNext()) {
            Map.Entry entry = (Map.Entry)resultGraph_it.next();
            Resource fromNode = (Resource)entry.getKey();
            Map arcs = (Map)entry.getValue();
            if(arcs == null) continue;
            Iterator arcs_it = arcs.entrySet().iterator();
            while(arcs_it.hasNext()) {
                Map.Entry arcs_entry = (Map.Entry)arcs_it.next();
                Resource property = (Resource)arcs_entry.getKey();
                Set targets = (Set)arcs_entry.getValue();
                graphVizEntry(fromNode,property,targets);
            }
        }
    }


    private static void graphVizEntry(Resource fromNode,Resource property, Set targets) {
        String fromNodeId = ""+fromNode.getId();
        if(!graphVizDisplayedNodes.contains(fromNode)) {
            graphVizDisplayedNodes.add(fromNode);
            String nodeLabel = displayEntity(fromNode);
            if (nodeLabel.indexOf("#_") == -1)
                graphVizScript.append(fromNodeId+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
            else graphVizScript.append(fromNodeId+" [shape=point];\n");
        }

        String propNodeId = ""+property.getId();

        if(!graphVizDisplayedNodes.contains(propNodeId)) {
            graphVizDisplayedNodes.add(propNodeId);
            String nodeLabel = displayEntity(property);
            if (nodeLabel.indexOf("#_") == -1)
                graphVizScript.append(propNodeId+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
            else graphVizScript.append(propNodeId+" [shape=point];\n");
        }

        String linkId = "F"+fromNodeId+"A"+propNodeId;
        if(!graphVizDisplayedNodes.contains(linkId)) {
            graphVizDisplayedNodes.add(linkId);
            graphVizScript.append(fromNodeId+" -> "+propNodeId+";\n");
        }

        Iterator targets_it = targets.iterator();
        while(targets_it.hasNext()) {
            Entity toNode = (Entity)targets_it.next();
            String toNodeId = ""+toNode.getId();

            if(!graphVizDisplayedNodes.contains(toNode)) {
                graphVizDisplayedNodes.add(toNode);
                String nodeLabel = displayEntity(toNode);
                if (nodeLabel.indexOf("#_") == -1)
                    graphVizScript.append(toNodeId+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
                else graphVizScript.append(toNodeId+" [shape=point];\n");
            }
            linkId = "F"+propNodeId+"A"+toNodeId;
            if(!graphVizDisplayedNodes.contains(linkId)) {
                graphVizDisplayedNodes.add(linkId);
                graphVizScript.append(propNodeId+" -> "+toNodeId+";\n");
            }
        }
    }

    private static void generateGraphViz2(Entity ent) {
        graphViznbGraphs++;
        Iterator node_it = globalPath.keySet().iterator();
        while(node_it.hasNext()) {
            Resource initialNode = (Resource)node_it.next();
            Map pathMap = (Map)globalPath.get(initialNode);
            List path = (List)pathMap.get(ent);
            if(path == null) continue;

            String initialNodeId = "N"+graphViznbGraphs+"A"+initialNode.getId();
            if(!graphVizDisplayedNodes.contains(initialNodeId)) {
                graphVizDisplayedNodes.add(initialNodeId);
                graphVizScript.append(initialNodeId+" [label=\""+displayEntity(initialNode)+"\", shape=box, fontsize=8];\n");
            }

            Resource fromNode = initialNode;

            for(int i = 0 ; i < path.size() ; i++) {
                Entity[] pathStep = (Entity[])path.get(i);
                Resource property = (Resource)pathStep[0];
                Entity toNode = pathStep[1];

                String fromNodeId = "N"+graphViznbGraphs+"A"+fromNode.getId();
                if(!graphVizDisplayedNodes.contains(fromNodeId)) {
                    graphVizDisplayedNodes.add(fromNodeId);
                    String nodeLabel = displayEntity(fromNode);
                    if (nodeLabel.indexOf("#_") == -1)
                        graphVizScript.append(fromNodeId+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
                    else graphVizScript.append(fromNodeId+" [shape=point];\n");
                }

                String toNodeId = "N"+graphViznbGraphs+"A"+toNode.getId();
                if(!graphVizDisplayedNodes.contains(toNodeId)) {
                    graphVizDisplayedNodes.add(toNodeId);
                    String nodeLabel = displayEntity(toNode);
                    if (nodeLabel.indexOf("#_") == -1)
                        graphVizScript.append(toNodeId+" [label=\""+nodeLabel+"\", shape=plaintext, fontsize=8];\n");
                    else graphVizScript.append(toNodeId+" [shape=point];\n");
                }

                try{
                    if(property.getAcc().endsWith("INT") && property.hasInverse())
                        graphVizScript.append(toNodeId+" -> "+fromNodeId+"[label=\""+displayEntity(property.getInverse())+"\", fontsize=8];\n");
                    else
                        graphVizScript.append(fromNodeId+" -> "+toNodeId+"[label=\""+displayEntity(property)+"\", fontsize=8];\n");
                }catch(Exception e) {
                    e.printStackTrace();
                }

                if(toNode instanceof Resource) fromNode = (Resource)toNode;
            }
        }
    }

    /**
     * Builds a text label: StringValues give their own value, concrete resources give a name or
     * the local part of their accession, and other resources give "?".
     */
    private static String displayEntity(Entity ent) {
        // StringValue labels are returned directly and never cached.
        if(ent instanceof StringValue) return ((StringValue)ent).getValue();
        if(resourcesDisplayLabel.get(ent) != null) return (String)resourcesDisplayLabel.get(ent);
        // Any entity that is not a StringValue is assumed to be a Resource here.
        Resource res = (Resource)ent;
        if(res.isConcrete()) {
            try {
                // Names are tried in order: the factory's name property, then the uniprot name
                // property, then rdfs:label, each including subproperties. The first that yields
                // any value wins.
                Set names = res.getTargets(resourceFactory.getNameProperty(),Resource.USE_SUBPROPERTIES);
                if(names == null || names.isEmpty()) {
                    Resource nameProperty = resourceFactory.getResource("urn:lsid:uniprot.org:ontology:name");
                    if(nameProperty != null) names = res.getTargets(nameProperty,Resource.USE_SUBPROPERTIES);
                }
                if(names == null || names.isEmpty()) {
                    Resource nameProperty = resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label");
                    if(nameProperty != null) names = res.getTargets(nameProperty,Resource.USE_SUBPROPERTIES);
                }
                if(names != null && !names.isEmpty()) {
                    // keep shortest name
                    Iterator it = names.iterator();
                    // Keeps the shortest name; for example, names "ABC1" and "Protein ABC1" give
                    // "ABC1". A tie keeps whichever the set iterated first.
                    String namesString = ((StringValue)it.next()).getValue();
                    while(it.hasNext()) {
                        String name = ((StringValue)it.next()).getValue();
                        if(name.length() < namesString.length()) namesString = name;
                    }
                    resourcesDisplayLabel.put(ent,namesString);
                    System.out.println("generated label for "+res.getAcc()+" = "+namesString);
                    return namesString;
                }
            }catch(AllontoException e) {
                e.printStackTrace();
            }

            // no name found: use the local part of the accession
            String acc = res.getAcc();
            // With no name, the label is the text after the last "#", or failing that after the
            // last ":"; "urn:lsid:uniprot.org:ontology:name" gives "name". A separator at position
            // 0 is not cut.
            int cutIndex = acc.lastIndexOf("#");
            if(cutIndex > 0) acc = acc.substring(cutIndex+1);
            else {
                cutIndex = acc.lastIndexOf(":");
                if(cutIndex > 0) acc = acc.substring(cutIndex+1);
            }

            resourcesDisplayLabel.put(ent,acc);
            System.out.println("generated label for "+res.getAcc()+" = "+acc);
            return acc;


        }

        else {
            // Non-concrete resources get the fixed label "?", which is cached like any other
            // label.
            resourcesDisplayLabel.put(ent,"?");
            System.out.println("generated label for "+res.getAcc()+" = ?");
            return "?";
        }
    }

    /**
     removes superclasses if a subclass is also here
     */

    private static Set keepMostSpecific(Collection resourceTypes) {
        // Returns null for null input. The copy keeps StringValues, and for each resource every
        // transitive superclass is removed from the copy; for example, {A, B} with A a subclass of
        // B gives {A}.
        if(resourceTypes == null) return null;

        Set kept = new HashSet(resourceTypes);
        // Iterates the original collection, so an entry already removed from the copy still
        // removes its own superclasses.
        Iterator it = resourceTypes.iterator();
        while(it.hasNext()) {
            Entity ent = (Entity)it.next();
            if(ent instanceof StringValue) continue;
            try{
                Resource res = (Resource)ent;
                Set superClasses = res.getTargets(resourceFactory.getSubClassProperty(),Resource.TRANSITIVE_SEARCH);
                if(superClasses == null) continue;

                // If the superclass lookup throws, the trace is printed and this entity removes
                // nothing.
                kept.removeAll(superClasses);

            }catch(AllontoException e) {
                e.printStackTrace();
            }
        }

        return kept;
    }

    /**
     * Superclasses are added first and sameAs second, so the sameAs targets of the added
     * superclasses are included too.
     */
    private static Set expand(Collection list) {
        return expandWithSameAs(expandWithSuperClasses(list));
    }

    private static Set expandWithSuperClasses(Collection list) {
        // Null input yields null, which callers treat as having no targets.
        if(list == null) return null;

        Set expanded = new HashSet();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Entity ent = (Entity)it.next();
            // Only Resources are expanded; other entities still come through via the final addAll.
            if(ent instanceof StringValue) continue;
            if(!(ent instanceof Resource)) continue;
            Resource res = (Resource)ent;
            Set superTypes = null;
            try {
                superTypes = res.getTargets(resourceFactory.getSubClassProperty(),Resource.TRANSITIVE_SEARCH);
            }catch(AllontoException e) {
            }
            // A failed superclass lookup is ignored silently, and the entity is kept unexpanded.
            if(superTypes != null) expanded.addAll(superTypes);
        }
        // The original entries are always kept alongside their superclasses.
        expanded.addAll(list);
        return expanded;
    }

    /**
     * Adds one hop of sameAs targets for each resource, not their sameAs in turn, and keeps the
     * originals; null input yields null.
     */
    private static Set expandWithSameAs(Collection list) {
        if(list == null) return null;

        Set expanded = new HashSet();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Entity ent = (Entity)it.next();
            if(ent instanceof StringValue) continue;
            if(!(ent instanceof Resource)) continue;
            Resource res = (Resource)ent;
            Set sameAs = null;
            try {
                // A failed lookup is printed and the entity is kept without sameAs additions.
                sameAs = res.getTargets(resourceFactory.getSameAsProperty());
            }catch(AllontoException e) {
                e.printStackTrace();
            }
            if(sameAs != null) expanded.addAll(sameAs);
        }
        expanded.addAll(list);
        return expanded;
    }

    private static Set removeSameAs(Collection list) {
        if(list == null) return null;

        Set newList = new HashSet();
        Iterator it = list.iterator();
        while(it.hasNext()) {
            Entity ent = (Entity)it.next();
            if(ent instanceof StringValue) {
                newList.add(ent);
                continue;
            }
            Resource res = (Resource)ent;
            Set sameAs = null;
            try {
                sameAs = res.getTargets(resourceFactory.getSameAsProperty());
            }catch(AllontoException e) {
                e.printStackTrace();
            }

            if(sameAs == null) {
                newList.add(res);
                continue;
            }

            boolean alreadyInList = false;
            Iterator sameAs_it = sameAs.iterator();
            while(sameAs_it.hasNext()) {
                Entity sameAs_ent = (Entity)sameAs_it.next();
                if(newList.contains(sameAs_ent)) {
                    alreadyInList = true;
                    break;
                }
            }

            if(!alreadyInList) newList.add(res);
        }
        return newList;

    }

    /**
     * Sets up per-start-node search state and runs the recursive level-by-level search for the
     * given number of rounds.
     */
    private static void searchShortestPath(Set resourceNodes,int depth) {

        Map closed = new HashMap();
        Map open = new HashMap();
        Map path = new HashMap();

        // initialize locally
        Iterator nodes_it = resourceNodes.iterator();
        while(nodes_it.hasNext()) {
            Resource node = (Resource)nodes_it.next();
            Set closedList = new HashSet();
            Set openList = new HashSet();
            // Each start node begins with itself as the only reached entity.
            closedList.add(node);
            openList.add(node);
            closed.put(node,openList);
            open.put(node,openList);

            Map initialPathMap = new HashMap();
            // A start node's own path is empty; every other path is its parent's list plus one
            // {property, target} step.
            initialPathMap.put(node,new ArrayList());
            path.put(node,initialPathMap);
        }

        searchShortestPath(closed, open, path, depth);
    }

    // closed is a map node->set of Entity reached and visited
    // open is a map node -> Set of entity reached not visited
    // path is a map node -> map <entity,List<Entity[] {property,entity}>>

    private static void searchShortestPath(Map closed, Map open, Map path, int depth) {

        // Each call expands every start node's frontier by one arc, scores all entities reached so
        // far, prints them, and then recurses with depth reduced by one until it reaches zero.
        System.out.println("starting exploring path at depth="+depth);

        Iterator nodes_it = closed.keySet().iterator();
        while(nodes_it.hasNext()) {
            Resource node = (Resource)nodes_it.next();

            Set newOpenList = new HashSet();
            Set openList = (Set)open.get(node);
            // Entities already reported in an earlier round, with their sameAs and superclasses,
            // are removed from the frontier so that they are not expanded again.
            openList.removeAll(alreadyDisplayedGlobal);

            Set closedList = (Set)closed.get(node);
            closedList.removeAll(alreadyDisplayedGlobal);

            Map pathMap = (Map)path.get(node);
            System.out.println("closedList="+closedList.size()+", openList="+openList.size());

            Iterator openList_it = openList.iterator();
            while(openList_it.hasNext()) {

                Entity ent = (Entity)openList_it.next();
                if(!(ent instanceof Resource)) continue;
                // Every frontier entity has a path entry, because the entry is written whenever
                // the entity is added to a frontier.
                List pathToHere = (List)pathMap.get(ent);

                // what last property visited
                Resource lastPropertyVisited = null;
                // The last property of the path is used below to avoid stepping straight back; at
                // a start node the path is empty and the value stays null.
                if(pathToHere.size() > 0) lastPropertyVisited = (Resource)((Entity[])pathToHere.get(pathToHere.size()-1))[0];

                Resource nodeFromOL = (Resource)ent;
                System.err.print("collecting targets for "+nodeFromOL);

                // Arcs are read from the resource's outgoing property map, so only the forward
                // direction of each property is explored.
                Set allProperties = nodeFromOL.getArcs().keySet();
                Set newSuccessors = new HashSet();
                if(allProperties != null) {

                    Iterator property_it = allProperties.iterator();
                    while(property_it.hasNext()) {
                        Resource property = (Resource)property_it.next();

                        // not the same inverse property than the one used before
                        try{
                            // Skips a property whose inverse is exactly the one used to arrive
                            // here, so the walk does not return along the arc it came by. If the
                            // check throws, the property is still followed.
                            if(property.hasInverse() && property.getInverse() == lastPropertyVisited) continue;
                        }catch(Exception e) {
                            e.printStackTrace();
                        }

                        // property not valid or already part of shortest paths and all these paths terminate
                        if(property.getAcc() == null || excludedProperties.contains(property.getAcc()) || usedProperties.contains(property)) continue;

                        System.err.print(" "+property);
                        // Also skipped are properties with no accession, excluded accessions and
                        // properties in usedProperties.
                        Set targets = nodeFromOL.getTargets(property);
                        if(targets != null) {
                            // Targets are widened with superclasses and sameAs, and each added
                            // entity is reachable at the same cost as the target itself.
                            targets = expand(targets);
                            Iterator targets_it = targets.iterator();
                            while(targets_it.hasNext()) {

                                Entity entTarget = (Entity)targets_it.next();
                                // Entities reached earlier from this start node, whether closed or
                                // in the current frontier, are not re-added, so each keeps its
                                // first, shortest path. Already reported entities are also
                                // refused.
                                if(closedList.contains(entTarget) ||
                                        openList.contains(entTarget) ||
                                        alreadyDisplayedGlobal.contains(entTarget)) continue;

                                // An entity reached twice in the same round is not excluded, so
                                // its path is overwritten by the later one, which has the same
                                // length.
                                newOpenList.add(entTarget);
                                // The path is copied before being extended, so sibling targets
                                // never share and alter one list.
                                List pathToEntity = new ArrayList((List)pathMap.get(ent));
                                pathToEntity.add(new Entity[] {property,entTarget});
                                pathMap.put(entTarget,pathToEntity);
                            }
                        }
                    }
                }

            }

            // The expanded frontier becomes closed and the newly found entities become the next
            // frontier.
            closedList.addAll(openList);

            closed.put(node,closedList);
            open.put(node,newOpenList);

            path.put(node,pathMap);
        }

        System.out.println("finished exploring path at depth="+depth);

        System.out.println("starting collecting common path at depth="+depth);

        // allReached counts, for each entity, how many start nodes reached it; divided by their number it gives the score
        Bag allReached = new HashBag();

        nodes_it = closed.keySet().iterator();
        while(nodes_it.hasNext()) {
            Resource node = (Resource)nodes_it.next();

            Set openList = (Set)open.get(node);
            Set closedList = (Set)closed.get(node);

            // An entity counts once per start node that reached it, whether it was expanded or is
            // still in the frontier.
            Set all = new HashSet(openList);
            all.addAll(closedList);

            allReached.addAll(all);
        }

        System.out.println("here");
        // collect common targets
        Iterator allReached_it = allReached.uniqueSet().iterator();
        Map commonTargets = new HashMap();
        while(allReached_it.hasNext()) {
            Object elt = allReached_it.next();
            // Score is the fraction of start nodes reaching the entity; for example, reached from
            // 2 of 3 nodes gives ≈ 0.67, shown under 60%.
            commonTargets.put(elt,new Double((double)allReached.getCount(elt)/closed.size()));
        }

        // Decremented before the recursion test, so a call with depth 1 is the last.
        depth--;
        // Setting globalPath makes displayResult print each result's paths and add them to
        // resultGraph; clearing it afterwards keeps other displays from doing so.
        globalPath = path;
        displayResult("reachable nodes = ",commonTargets);
        globalPath = null;

        if(depth != 0) searchShortestPath(closed, open, path, depth);
        System.out.println("finished collecting common path at depth="+depth);
    }

    /**
     Never used
     */

    private static Set nextStep(Set reached,Resource prop) {
        Set nextReached = new HashSet();

        Iterator it = reached.iterator();
        while(it.hasNext()) {
            Resource current = (Resource)it.next();

            Set currents = new HashSet();
            currents.add(current);

            Set allTargets = new HashSet();

            // find targets sameAs as well

            try {
                Set sameAs = current.getTargets(resourceFactory.getSameAsProperty());
                if(sameAs != null) currents.addAll(sameAs);

                Iterator currents_it = currents.iterator();
                while(currents_it.hasNext()) {
                    Set targets = ((Resource)currents_it.next()).getTargets(prop,Resource.USE_SUBPROPERTIES);
                    if(targets != null) allTargets.addAll(targets);
                }
            }catch(AllontoException e) {
                e.printStackTrace();
            }

            nextReached.addAll(allTargets);

        }
        return nextReached;
    }
}

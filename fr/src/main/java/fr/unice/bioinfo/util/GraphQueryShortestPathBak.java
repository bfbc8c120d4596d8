/*
 * Reads resource accessions from standard input and reports what the resulting ontology resources
 * have in common, using a Hibernate-backed graph. main resolves the accessions, then prints the
 * types they share, the targets they share for each property, and nodes reachable from several of
 * them by a breadth-first search three levels deep. Each item is bucketed by the share of start
 * nodes involved. All printing goes through displayResult, which shows each item only at its
 * highest bucket and records it in static sets. The path search then skips recorded items and any
 * property already reported as common, so the steps only give this result in the order main calls
 * them.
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
import java.io.InputStreamReader;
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

/**
 * All state lives in static fields that are filled during a run and never cleared.
 */
public class GraphQueryShortestPathBak {

  private static Log log  = LogFactory.getLog(GraphQueryShortestPathBak.class);

  /**
   * Resolves accessions and supplies the subclass, sameAs and name properties used by every lookup
   * below.
   */
  private static ResourceFactory resourceFactory  = AllontoFactory.getResourceFactory();

    static int maxResults = 100;
    static double proportionOfSimilarity = 0.8;

  /**
   * Every entity printed by displayResult, plus the superclasses it marked as covered; the path
   * search drops these from its frontiers and never re-enters them.
   */
  static Set alreadyDisplayedGlobal = new HashSet();
  /**
   * Properties whose shared targets were printed by searchCommonProperties; the path search does
   * not follow them.
   */
  static Set usedProperties = new HashSet();
  /**
   * Accessions of properties the path search never follows; main fills this before
   * searchShortestPath reads it.
   */
  static Set excludedProperties;
  /**
   * Non-null only while searchShortestPath prints reachable nodes, so only that output lists
   * paths; maps each start node to a map from reached entity to the properties followed.
   */
  static Map globalPath = null;
  
  /**
   * Starting point of this specific software
   * @param args
   */
  public static void main(String[] args)throws Exception{

    excludedProperties = new HashSet();
    excludedProperties.add("urn:lsid:uniprot.org:ontology:databaseINT");
    excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#DATA-SOURCEINT");
    excludedProperties.add("urn:lsid:uniprot.org:ontology:statusINT");
    excludedProperties.add("urn:lsid:uniprot.org:ontology:methodINT");
    excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#ORGANISMINT");
    excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#CELLULAR-LOCATIONINT");
    excludedProperties.add("http://www.biopax.org/release/biopax-level2.owl#EVIDENCE");

    // Each input line is echoed to stderr; lines starting with # are ignored and only NODE= lines
    // count, with the rest of the line trimmed.
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      Set nodesAcc = new HashSet();
      while ((line=in.readLine())!= null){
	System.err.println(line);
	if (line.startsWith("#")) continue;
	if (line.startsWith("NODE=")) nodesAcc.add(line.substring(5).trim());
      }
      // nodesAcc is a set, so duplicate NODE= lines collapse and two distinct accessions are
      // needed.
      if (nodesAcc.size() < 2) {
	System.out.println("at least two nodes must be specified");
	System.exit(1);
      }

      // A session failure is only printed; the run goes on.
      try{HibernateUtil.createDefaultSession();}catch (HibernateException he){he.printStackTrace(); }  
   
      Set resourceNodes = new HashSet();
      Iterator it = nodesAcc.iterator();
      Resource node;
      while(it.hasNext()) {
	String nodeAcc = (String) it.next();
	node = resourceFactory.getResource(nodeAcc, false);
	// Unresolved accessions are reported and skipped, which is why the count is checked again
	// after this loop.
	if (node == null) {
	  System.out.println("node "+nodeAcc+" not found");
	  continue;
	}
	resourceNodes.add(node);
      }
      if (resourceNodes.size() < 2) {
	System.out.println("Less than Two nodes identified");
	System.exit(1);
      }

      /**
       * All involved objects are collected and from each object
       * its types are retrieved. Of interest are types that are shared
       * by the nodes
       */
      Bag allTypes = new HashBag();
      it = resourceNodes.iterator();
      while(it.hasNext()) {
	node = (Resource) it.next();
	// Each node adds a set, so a type is counted at most once per node and its share never exceeds
	// 1.
	Set nodeTypes = node.getInheritedResourceTypes();
	if (nodeTypes != null) allTypes.addAll(nodeTypes);
      }
      /**
       * common types are assigned the proportion of nodes that share them
       */
      it = allTypes.uniqueSet().iterator();
      Map commonTypes = new HashMap();
      while (it.hasNext()) {
	Object elt = it.next();
	// Example: with 4 nodes and a type shared by 3, the share is 0.75, printed under "(at 60%)".
	commonTypes.put(elt, new Double((double) allTypes.getCount(elt) / (double) resourceNodes.size()));
      }
      /**
       * All shared types for the same (sufficient number) proportion of nodes are displayed
       */
      if (!commonTypes.isEmpty()) {
	displayResult("Objects of type ", commonTypes);
      }


      /**
       * Properties that lead from one node to others are collected
       * together
       */
      searchCommonProperties(resourceNodes, "");

      // Depth 3 gives three rounds of expansion, each followed by a report.
      searchShortestPath(resourceNodes, 3);

      HibernateUtil.closeSession();
  }
     
    
  /**
   * All nodes are considered; for each relation, the pooling of all the targets of
   * the nodes is analysed; when the proportion of targets reaches a given level, 
   * targets are displayed
   */
  private static void searchCommonProperties(Set resourceNodes, String mess) {

    /**
     * All the properties involved with any node are collected in property set
     */
    Set allProperties = new HashSet();
    // The properties examined are the union of all arc properties of all nodes, including ones
    // only a single node has.
    Iterator it = resourceNodes.iterator();
    Resource node;
    while(it.hasNext()) {
      node = (Resource) it.next();
      Set properties = node.getArcs().keySet();
      if (properties != null) allProperties.addAll(properties);
    }

    Set targets;
    Iterator prop_it = allProperties.iterator();
    while (prop_it.hasNext())
      {
	Resource prop = (Resource) prop_it.next();
	
	/**
	 * The sum of the targets of a given property is collected in allTargets 
	 * for comparaison with the number of nodes (so allowing to dynamically fix
	 * the level of similarity to displayed)
	 */	
	Bag allTargets = new HashBag();
	Iterator node_it = resourceNodes.iterator();
	while (node_it.hasNext()) {
	  node = (Resource) node_it.next();

	  // expand adds superclasses and sameAs targets, so nodes pointing at different subclasses of
	  // one class still share that class; each node adds each target at most once.
	  targets = expand(node.getTargets(prop));
	  if (targets != null) allTargets.addAll(targets);
	}
	/**
	 * common targets for a given property
	 */
	it = allTargets.uniqueSet().iterator();
	Map commonTargets = new HashMap();
	while (it.hasNext()) {
	  Object elt = it.next();
	  // Share of nodes reaching this target through the property, e.g. 2 of 5 nodes gives 0.4.
	  commonTargets.put(elt, new Double((double) allTargets.getCount(elt) / (double) resourceNodes.size()));
	}
	boolean resultDisplayed = displayResult(mess+" -> "+prop.getAcc(), commonTargets);
	// A property that produced output is later excluded from the path search.
	if (resultDisplayed) usedProperties.add(prop);
      }
  }


  /**
   * Splits a map of entity to share into five threshold buckets and prints them from highest to
   * lowest, returning true if any bucket printed something.
   */
  private static boolean displayResult(String mess, Map map) {

    Collection list100 = new HashSet();
    Collection list80 = new HashSet();
    Collection list60 = new HashSet();
    Collection list40 = new HashSet();
    Collection list20 = new HashSet();
    double score;
    Iterator map_it = map.entrySet().iterator();
    while (map_it.hasNext()) {
      Map.Entry entry = (Map.Entry) map_it.next();
      score = ((Double) entry.getValue()).doubleValue();
      // Buckets overlap: a share of 1.0 enters all five, a share of 0.66 enters the 60, 40 and 20
      // buckets.
      if (score >= 1.0) list100.add(entry.getKey());
      if (score >= 0.80) list80.add(entry.getKey());
      if (score >= 0.60) list60.add(entry.getKey());
      if (score >= 0.40) list40.add(entry.getKey());
      if (score >= 0.20) list20.add(entry.getKey());
    }
    boolean resultDisplayed = false;
    // Shared by the five calls, so an item appears only under its highest bucket.
    Set alreadyDisplayed = new HashSet();
    resultDisplayed |= displayResult(mess+" (at 100%)", list100, alreadyDisplayed);
    resultDisplayed |= displayResult(mess+" (at 80%)", list80, alreadyDisplayed);
    resultDisplayed |= displayResult(mess+" (at 60%)", list60, alreadyDisplayed);
    resultDisplayed |= displayResult(mess+" (at 40%)", list40, alreadyDisplayed);
    resultDisplayed |= displayResult(mess+" (at 20%)", list20, alreadyDisplayed);

    // Everything printed or marked here also becomes globally known and is pruned by the path
    // search.
    alreadyDisplayedGlobal.addAll(alreadyDisplayed);

    return resultDisplayed;
  }
  
  /**
   * Displays results, if any
   * @param mess message to be prepended
   * @param list the items to be displayed
   * @param alreadyDisplayed contains items that must not be displayed again 
   * @return true if results were displayed
   */
  private static boolean displayResult(String mess, Collection list, Collection alreadyDisplayed) {
    // Entries that are superclasses of another entry in the same bucket are dropped before
    // printing.
    list = keepMostSpecific(list);
    Iterator it;

    Set allContent = new HashSet();
    it = list.iterator();
    while (it.hasNext()) {
      Entity ent = (Entity) it.next();
      if (alreadyDisplayed.contains(ent)) continue;
      allContent.add(ent);
      // The entity and its transitive superclasses are marked, so lower buckets do not print more
      // general types of something already printed.
      alreadyDisplayed.add(ent);
      if (ent instanceof Resource) {
	Set superTypes;
	try {
	  superTypes = ((Resource) ent).getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
	  // If the superclass lookup fails, the superclasses stay unmarked.
	  if (superTypes != null) alreadyDisplayed.addAll(superTypes);
	} catch (AllontoException e) {}
      }
    }
    if (!allContent.isEmpty()) {
      System.out.println(mess);
      List orderedContent = new ArrayList(allContent);
      Entity ent;
      String entDisplay;
      for (int i=0;i<orderedContent.size();i++) {
	ent = (Entity) orderedContent.get(i);
	entDisplay = displayEntity(ent);
	// An empty display string is skipped, but paths for the entity are still printed.
	if (!(entDisplay.equals(""))) 
	  System.out.println(entDisplay);
	if (globalPath != null) displayPaths(ent);
      }
      return true;
    }
    return false;
  }

  /**
   * For each start node that reached ent, prints the list of properties followed from that node,
   * where element i is the property taken at step i.
   */
  private static void displayPaths(Entity ent) {
    Iterator node_it = globalPath.keySet().iterator();
    Resource fromNode;
    Map pathMap;
    List path;
    while (node_it.hasNext()) {
      fromNode = (Resource) node_it.next();
      pathMap = (Map) globalPath.get(fromNode);
      path = (List) pathMap.get(ent);
      if (path == null) continue;
      System.out.print("from "+fromNode.getAcc()+" ");
      for (int i=0;i<path.size();i++) {
	System.out.print("["+i+"]="+path.get(i)+" ");
      }
      System.out.println();
    }
    
  }

  /**
   * For a given entity, returns a display string
   */
  private static String displayEntity(Entity ent) {
    // String values print as their value and resources as their accession.
    if (ent instanceof StringValue) return ((StringValue) ent).getValue();
    if (ent instanceof Resource) return ((Resource) ent).getAcc();
    Resource res = (Resource) ent;
    if (!(res.isConcrete())) return "";

    try {
      Set names = res.getTargets(resourceFactory.getNameProperty(), Resource.USE_SUBPROPERTIES);
      if (names == null || names.isEmpty())
	names = res.getTargets(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:name"), Resource.USE_SUBPROPERTIES);
      if (names == null || names.isEmpty())
	names = res.getTargets(resourceFactory.getResource("http://www.w3.org/2000/01/rdf-schema#label"), Resource.USE_SUBPROPERTIES);
      if (names == null || names.isEmpty()) return ((Resource)ent).getAcc();
      Iterator it = names.iterator();
      String namesString = ((StringValue) it.next()).getValue();
      while (it.hasNext()) namesString = namesString+"/"+((StringValue) it.next()).getValue();
      return namesString;
    } catch (AllontoException e) { e.printStackTrace();}
    
    return ((Resource)ent).getAcc(); 
  }

  /**
   * keep the most specific resourcetypes
   */
  private static Set keepMostSpecific(Collection resourceTypes) {
    // Null input gives null.
    if (resourceTypes == null) return null;
    Set kept = new HashSet(resourceTypes);
    Iterator it = resourceTypes.iterator();
    while(it.hasNext()){
      Entity ent = (Entity) it.next();
      // String values have no superclasses and are always kept.
      if (ent instanceof StringValue) continue;
      try{
	Resource res = (Resource) ent;
	Set superClasses  = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
	if (superClasses == null) continue;
	else{
	  // Example: with A and B present and A a subclass of B, B is removed and A kept; on a lookup
	  // error the error is printed and nothing is removed for that entry.
	  kept.removeAll(superClasses);
	}
      }catch(AllontoException e){e.printStackTrace(); }
    }
    return kept;
  }

  /**
   * expand the entities with all their superclasses and sameAs elements
   */
  private static Set expand(Collection list) {
    // Superclasses are added first, so sameAs is also looked up for every added superclass.
    return expandWithSameAs(expandWithSuperClasses(list));
  }

  /**
   * Returns the input plus the transitive superclasses of each resource in it, or null for null
   * input.
   */
  private static Set expandWithSuperClasses(Collection list) {
    if (list == null) return null;
    Set expanded = new HashSet();
    Iterator it =list.iterator();
    while (it.hasNext()) {
      Entity ent = (Entity) it.next();
      // String values get no superclasses but are still kept by the addAll after the loop.
      if (ent instanceof StringValue) continue;
      Resource res = (Resource) ent;

      Set superTypes = null;
      try {
	superTypes = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
      } catch (AllontoException e) {}
      if (superTypes != null) expanded.addAll(superTypes);
    }
    expanded.addAll(list);
    return expanded;
  }

  /**
   * Returns the input plus the sameAs targets of each resource in it, or null for null input;
   * lookup errors are printed and the entity is kept.
   */
  private static Set expandWithSameAs(Collection list) {
    if (list == null) return null;
    Set expanded = new HashSet();
    Iterator it =list.iterator();
    while (it.hasNext()) {
      Entity ent = (Entity) it.next();
      if (ent instanceof StringValue) continue;
      Resource res = (Resource) ent;

      Set sameAs = null;
      try {
	sameAs = res.getTargets(resourceFactory.getSameAsProperty());
      } catch (AllontoException e) {e.printStackTrace();}
      if (sameAs != null) expanded.addAll(sameAs);
    }
    expanded.addAll(list);
    return expanded;
  }


  /**
   * Seeds the search state for each start node, giving each path map the node itself with an empty
   * property list, then runs the recursive search.
   */
  private static void searchShortestPath(Set resourceNodes, int depth) {
    // map node vers l'ensemble des noeuds dejà sortis
    Map closed = new HashMap();
    // map node vers l'ensemble des noeuds en cours d'étude
    Map open = new HashMap();

    // Maps each start node to a map from every entity it has reached to the list of properties
    // followed to get there.
    Map path = new HashMap();


    Iterator nodes_it = resourceNodes.iterator();
    Resource node;
    while (nodes_it.hasNext()) {
      node = (Resource) nodes_it.next();     
      Set closedList = new HashSet();
      Set openList = new HashSet();
      closedList.add(node);
      openList.add(node);
      closed.put(node, openList);
      open.put(node, openList);
      Map initialPathMap = new HashMap();
      initialPathMap.put(node, new ArrayList());
      path.put(node, initialPathMap);
    }
    searchShortestPath(closed, open, path, depth);
  }


  /**
   * Expands every start node's frontier by one level, then reports entities reached from enough
   * start nodes and recurses until depth reaches zero.
   */
  private static void searchShortestPath(Map closed, Map open, Map path, int depth) {    
    
    System.out.println("starting exploring path at depth="+depth);

    Iterator nodes_it = closed.keySet().iterator();
    Iterator property_it;
    Resource node;
    Map pathMap;
    while (nodes_it.hasNext()) {
      node = (Resource) nodes_it.next();     
      Set newOpenList = new HashSet();
      Set openList = (Set) open.get(node);
      // Entities reported earlier are removed from both sets so they are neither expanded nor
      // counted again.
      openList.removeAll(alreadyDisplayedGlobal);
      Set closedList = (Set) closed.get(node);
      closedList.removeAll(alreadyDisplayedGlobal);
      pathMap = (Map) path.get(node);
      System.out.println("closedList="+closedList.size()+", openList="+openList.size());
      Iterator openList_it = openList.iterator();
      while (openList_it.hasNext()) {
	Entity ent = (Entity) openList_it.next();
	// Only resources have arcs; string values stay in the sets only as reached items.
	if (!(ent instanceof Resource)) continue;
	List pathToHere = (List) pathMap.get(ent);
	Resource lastPropertyVisited = null;
	// The last property followed to reach this entity; null for the start node itself.
	if (pathToHere.size() > 0) lastPropertyVisited = (Resource) pathToHere.get(pathToHere.size()-1);
	Resource nodeFromOL = (Resource) ent;
	System.err.print("collecting targets for "+nodeFromOL);
	Set allProperties = nodeFromOL.getArcs().keySet();
	Set targets = new HashSet();
	if (allProperties != null) {
	  property_it = allProperties.iterator();
	  while (property_it.hasNext()) {
	    Resource property = (Resource) property_it.next();
	    try {
	      // Skips a property whose inverse was just followed, so the search does not step straight
	      // back; if the check throws, the error is printed and the property is still used.
	      if (property.hasInverse() && property.getInverse() == lastPropertyVisited) continue;
	    } catch (Exception e) {e.printStackTrace();}
	    if (property.getAcc() == null) continue;
	    if (excludedProperties.contains(property.getAcc())) continue;
	    // Properties that are unnamed, excluded by accession, or already reported as common are
	    // not followed.
	    if (usedProperties.contains(property)) continue;
	    System.err.print(" "+property);
	    targets = nodeFromOL.getTargets(property);
	    if (targets == null) continue;
	    // Targets are widened with superclasses and sameAs entries, which join the frontier as if
	    // reached directly.
	    targets = expand(targets);
	    Iterator targets_it = targets.iterator();
	    while (targets_it.hasNext()) {
	      Entity entTarget = (Entity) targets_it.next();
	      // Only entities not yet seen by this start node, and not reported globally, enter the
	      // next frontier.
	      if (closedList.contains(entTarget)) continue;
	      if (openList.contains(entTarget)) continue;
	      if (alreadyDisplayedGlobal.contains(entTarget)) continue;
	      newOpenList.add(entTarget);
	      // The new path is the parent's path plus this property; a target reached from several
	      // parents at one level keeps the last path written.
	      List pathToEntity = new ArrayList((List) pathMap.get(ent));
	      pathToEntity.add(property);
	      pathMap.put(entTarget, pathToEntity);
	    }
	  }
	}
      }
      // The expanded frontier moves into the closed set and the newly found entities become the
      // next frontier.
      closedList.addAll(openList);
      closed.put(node, closedList);
      open.put(node, newOpenList);
      path.put(node, pathMap);
    }
    System.out.println("finished exploring path at depth="+depth);

    System.out.println("starting collecting common path at depth="+depth);
    
    Bag allReached = new HashBag();
    nodes_it = closed.keySet().iterator();
    while (nodes_it.hasNext()) {
      node = (Resource) nodes_it.next();
      Set openList = (Set) open.get(node);
      Set closedList = (Set) closed.get(node);
      Set all = new HashSet(openList);
      all.addAll(closedList);
      // The union per start node means each entity is counted at most once per start node.
      allReached.addAll(all);
    }

    System.out.println("here");
    
    Iterator allReached_it = allReached.uniqueSet().iterator();
    Map commonTargets = new HashMap();
    while (allReached_it.hasNext()) {
      Object elt = allReached_it.next();
      // Example: with 3 start nodes and an entity reached from 2, the share is 0.67, printed under
      // "(at 60%)"; each start node lies in its own closed set, so it scores 1/3.
      commonTargets.put(elt, new Double((double) allReached.getCount(elt) / (double) closed.size()));
    }
      
    depth--;

    // Setting globalPath only around this call makes just this report print paths.
    globalPath = path;
    displayResult("reachable nodes = ", commonTargets);
    globalPath = null;

    // Called from main with depth 3, this runs three levels; the finished message below prints
    // after the deeper calls return, so these messages appear innermost first with the decremented
    // depth.
    if (depth != 0) searchShortestPath(closed, open, path, depth);
    System.out.println("finished collecting common path at depth="+depth);
  }

  private static Set nextStep(Set reached, Resource prop) {
    Set nextReached = new HashSet();
    Iterator it = reached.iterator();
    while (it.hasNext()) {
      Resource current = (Resource) it.next();
      Set currents = new HashSet();
      currents.add(current);
      Set allTargets = new HashSet();
      try {
	Set sameAs = current.getTargets(resourceFactory.getSameAsProperty());
	if (sameAs !=null) currents.addAll(sameAs);
	Iterator currents_it = currents.iterator();
	while (currents_it.hasNext()) {
	  Set targets = ((Resource) currents_it.next()).getTargets(prop, Resource.USE_SUBPROPERTIES);
	  if (targets != null) allTargets.addAll(targets);
	}
      } catch (AllontoException e) {e.printStackTrace();}
      nextReached.addAll(allTargets);
    }
    return nextReached;
  }
}

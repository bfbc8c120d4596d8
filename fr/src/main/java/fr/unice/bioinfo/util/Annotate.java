/*
 * Reads up to 10000 node identifiers from standard input and picks the namespace most common among
 * resources matching the first 100 of them. It then looks the identifiers up in that namespace,
 * but the grouping that follows starts from every Transcript resource, not from the identifiers
 * read. Each Transcript is grouped with every resource reachable through a fixed set of expansion
 * properties, and each group is logged. The constructor must run first: it registers the
 * database-backed factory and fills the static property set that every query method reads.
 * expandWithGroups builds neighbour lists breadth-first, then retrieveTargets merges them into
 * connected groups.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Namespace;
import fr.unice.bioinfo.allonto.datamodel.Relationship;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourcesGroup;
import fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <B>Instructions</B> :<br>
 * Set system properties :
 * <ul>
 *   <li>driverClassName="com.mysql.jdbc.Driver" <i>(or any JDBC compatible driver)</i></li>
 *   <li>url="jdbc:mysql://myhost/mybase" <i>(or any JDBC compatible url)</i></li>
 *   <li>name=username <i>(name of database user)</i></li>
 *   <li>password=password <i>(password of database user)</i></li>
 * </ul>
 *
 */
public class Annotate {

  private static Log log = LogFactory.getLog(Annotate.class);

  /**
   * Shared by all methods and set only by the constructor, so it is null until an Annotate has
   * been created.
   */
  private static PersistentResourceFactory resourceFactory;
  /**
   * Properties followed when expanding resources: the same-as property plus eight named relation
   * properties, built once per constructor call.
   */
  private static Collection expandProperties;

  /**
   * driverClassName, url and name must all be set, while password may be absent; otherwise the
   * process exits with status 1.
   */
  public Annotate() {
    if (System.getProperty("driverClassName") != null &&
        System.getProperty("url") != null &&
        System.getProperty("name") != null) {
      DataSource ds = AllontoFactory.createDataSource("default",
                                               System.getProperty("driverClassName"),
                                               System.getProperty("url"),
                                               System.getProperty("name"),
                                               System.getProperty("password"));
      resourceFactory = new PersistentResourceFactory(ds);
      AllontoFactory.registerResourceFactory(resourceFactory);
      log.error("resourcefactory="+resourceFactory);
    } else {
      log.fatal("missing database parameters");
      System.exit(1);
    }
    // Reads the factory back from the registry, so the field holds whatever AllontoFactory returns
    // after registration.
    resourceFactory = (PersistentResourceFactory) AllontoFactory.getResourceFactory();
    expandProperties = new HashSet();
    // A lookup that throws stops filling the set, so the properties added before the failure
    // remain and the later ones are skipped.
    try {
      expandProperties.add(resourceFactory.getSameAsProperty());
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#has_probe"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#has_probeINT"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#encoded_by"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#encodes"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#transcribed_from"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#transcribed_to"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#translated_from"));
      expandProperties.add(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#translated_to"));
    } catch (AllontoException e) {
      e.printStackTrace();
    }
    log.error("expandproperties="+expandProperties);
  }

  public static void main(String[] args) {
    new Annotate().process();
  }

  public void process() {
    log.error("resourcefactory="+resourceFactory);
    long t = System.currentTimeMillis();
    Collection nodes = readNodes();
    log.error("read "+nodes.size()+" nodes in "+(System.currentTimeMillis()-t)+"+ ms");
    t = System.currentTimeMillis();
    Namespace ns = guessDatabase(nodes);
    log.error("database guessed ="+ns+"in "+(System.currentTimeMillis()-t)+"+ ms");
    t = System.currentTimeMillis();
    // The process exits when either lookup fails, so nodesFound and allTranscript are non-null
    // when their sizes are logged.
    Collection nodesFound = null;
    try {
      nodesFound = resourceFactory.getResources(ns, nodes);
    } catch (AllontoException e) {
      e.printStackTrace();
      System.exit(1);
    }
    log.error("localized "+nodesFound.size()+" nodes in "+(System.currentTimeMillis()-t)+"+ ms");
    t = System.currentTimeMillis();
    log.error("alltargets retrieved in "+(System.currentTimeMillis()-t)+"+ ms");

    t = System.currentTimeMillis();
    Collection allTranscript = null;
    try {
      allTranscript = resourceFactory.getResourcesOfType(resourceFactory.getResource("http://www.unice.fr/bioinfo/owl/biowl#Transcript"));
    } catch (AllontoException e) {
      e.printStackTrace();
      System.exit(1);
    }
    log.error("allTranscripts="+allTranscript.size());
    Map resourcesGroups = expandWithGroups(allTranscript);
    // The map holds one entry per resource, and members of a group share the same value, so
    // collecting the values into a set leaves one entry per group.
    Set groups = new HashSet(resourcesGroups.values());
    log.error("created "+groups.size()+" groups in "+(System.currentTimeMillis()-t)+"+ ms");
    int ctr = 0;
    for (Iterator it = groups.iterator(); it.hasNext(); ) {
      ctr++;
      log.error("group#"+ctr+" = "+((ResourcesGroup) it.next()).getResources());
    }
  }

  /**
   * Returns a set, so duplicate identifiers collapse; an IOException ends reading early and keeps
   * the identifiers read so far.
   */
  private Collection readNodes() {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    Collection nodes = new HashSet();
    try {
      String line;
      int ctr = 0;
      while ((line = in.readLine()) != null) {
        // The counter also counts comment lines, so at most 10000 lines of input are examined and
        // reading stops on the 10001st.
        if (ctr++<10000) {
          if (!line.startsWith("#")) {
            // the node id ends at the first tab or space
            int tab = line.indexOf("\t");
            int space = line.indexOf(' ');
            // When only one separator occurs, the other index is -1 and max picks the real one:
            // for "AB12 x", tab=-1 and space=4, giving 4; when both occur, for "AB12\tx y",
            // min(4,6) gives 4.
            int sep = (tab == -1 || space == -1) ? Math.max(tab, space) : Math.min(tab, space);
            String nodeId;
            if (sep == -1) {
              nodeId = line;
            } else {
              nodeId = line.substring(0, sep);
            }
            nodes.add(nodeId);
          }
        } else {
          return nodes;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return nodes;
  }

  /**
   * Samples the first 100 identifiers in set iteration order and counts the namespace of every
   * matching resource, with repeats counted. It returns the namespace with the highest count, for
   * example B from {A:3, B:5}; ties keep whichever comes first in uniqueSet order, and it returns
   * null if nothing matched.
   */
  private Namespace guessDatabase(Collection nodes) {
    Iterator it = nodes.iterator();
    int ctr = 0;
    Bag databases = new HashBag();
    while (it.hasNext() && ctr < 100) {
      ctr++;
      String nodeId = (String) it.next();
      try {
        Collection list = resourceFactory.getResourcesLike(nodeId);
        for (Iterator list_it = list.iterator(); list_it.hasNext(); ) {
          Resource res = (Resource) list_it.next();
          Namespace ns = res.getNamespace();
          databases.add(ns);
        }
      } catch (AllontoException e) {
        e.printStackTrace();
      }
    }
    int maxCount = 0;
    Namespace memoNs = null;
    for (it = databases.uniqueSet().iterator(); it.hasNext();) {
      Namespace ns = (Namespace) it.next();
      if (databases.getCount(ns) > maxCount) {
        memoNs = ns;
        maxCount = databases.getCount(ns);
      }
    }
    return memoNs;
  }

  /**
   * Repeatedly adds the targets of the whole group through the expansion properties, looping for
   * as long as addResources returns true.
   */
  private ResourcesGroup expand(Resource res) {
    ResourcesGroup rg = new ResourcesGroup(res);
    while (rg.addResources(resourceFactory.getTargets(rg.getResources(), expandProperties)));
    return rg;
  }

  /**
   * Follows the expand properties from the given resources until no new
   * resource is reached, then merges connected resources into shared groups.
   */
  private Map expandWithGroups(Collection resources) {
    // Each start resource gets its own group, which acts as its list of direct neighbours until
    // the merge phase below.
    Map resources2group = new HashMap();
    Iterator it = resources.iterator();
    while (it.hasNext()) {
      Resource res = (Resource) it.next();
      resources2group.put(res, new ResourcesGroup(res));
    }

    int ctr = 0;
    // Each round queries only resources first reached in the previous round, and the loop ends
    // when a round reaches nothing new.
    while (!resources.isEmpty()) {
      log.error("#"+ ++ctr+" resources to process="+resources.size());
      long t =System.currentTimeMillis();
      Collection relationships = resourceFactory.getRelationships(resources, expandProperties);
      log.error("query in "+(System.currentTimeMillis()-t));
      resources = new HashSet();
      for (it = relationships.iterator(); it.hasNext(); ) {
        Relationship rel = (Relationship) it.next();
        Resource first = rel.getSource();
        Resource second = rel.getTarget();
        ResourcesGroup groupFirst = (ResourcesGroup) resources2group.get(first);
        if (resources2group.containsKey(second)) {
          ResourcesGroup groupSecond = (ResourcesGroup) resources2group.get(second);
          // The edge is recorded in both directions: second's group gains first here, and first's
          // group gains second below.
          groupSecond.addResource(first);
        } else {
          ResourcesGroup groupSecond = new ResourcesGroup(second);
          groupSecond.addResource(first);
          resources2group.put(second, groupSecond);
          // Only newly seen targets are queued, so a resource is never queried twice.
          resources.add(second);
        }
        groupFirst.addResource(second);
      }
    }
    // Merge phase. The code takes any remaining resource, collects everything reachable through
    // the neighbour lists, gives all of those resources one shared group and removes them. For
    // example, edges a-b, b-c and d-e give the two groups {a,b,c} and {d,e}.
    Map resources2group2 = new HashMap();
    while (!resources2group.isEmpty()) {
      log.error("group sizes="+resources2group.size()+"/"+resources2group2.size());
      Map.Entry entry = (Map.Entry) resources2group.entrySet().iterator().next();
      Resource res = (Resource) entry.getKey();
      Collection targets = new HashSet();
      // The seed is placed in allTargets so it joins its own group and is removed below, which
      // guarantees the outer loop progresses.
      targets.add(res);
      Collection allTargets = new HashSet(targets);
      retrieveTargets(resources2group, allTargets, targets);
      log.error("allTargets="+allTargets.size());

      Iterator it2 = allTargets.iterator();
      ResourcesGroup rg = new ResourcesGroup(allTargets);
      while (it2.hasNext()) {
        Resource target = (Resource) it2.next();
        resources2group2.put(target, rg);
        resources2group.remove(target);
      }
    }
    return resources2group2;
  }

  /**
   * Adds to group, breadth by breadth, every resource reachable from newTargets. Already collected
   * resources are subtracted at each step, so each call expands only the new frontier and the
   * recursion stops once a frontier adds nothing. Every reached resource has a map entry from the
   * first phase, so the lookup finds a group.
   */
  private void retrieveTargets(Map resources2group, Collection group, Collection newTargets) {
    Collection newGroupToRetrieve = new HashSet();
    for (Iterator it = newTargets.iterator(); it.hasNext(); ) {
      Resource r = (Resource) it.next();
      Collection targets = new HashSet(((ResourcesGroup) resources2group.get(r)).getResources());
      targets.removeAll(group);
      newGroupToRetrieve.addAll(targets);
    }
    if (newGroupToRetrieve.isEmpty()) {
      return;
    } else {
      group.addAll(newGroupToRetrieve);
      retrieveTargets(resources2group, group, newGroupToRetrieve);
    }
  }
}

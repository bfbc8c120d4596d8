/*
 * Reads protein accessions from standard input and checks which annotations they share more often
 * than chance would predict, writing NODE= and ANNOT= lines to the file named by the OUT system
 * property. main parses the input and fills the static includ map of property paths, then calls
 * searchCommonProperties. searchCommonProperties first calls getAnnotationsRef to get per-target
 * counts and populationSize for a reference population; these are either computed from every
 * entity linked to a species or read back from the REF_FILE cache. It then scores each target
 * shared by the input nodes with binomial tail probabilities. expand adds superclasses and sameAs
 * equivalents, so an annotation counts at every level of the hierarchy, both for the input nodes
 * and for the reference population.
 */
package fr.unice.bioinfo.util;

import cern.jet.stat.Probability;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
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

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.collections.Bag;
import org.apache.commons.collections.bag.HashBag;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchCommonPropertiesFromProteinsList {

  private static Log log = LogFactory.getLog(SearchCommonPropertiesFromProteinsList.class);
  private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

  static int maxResults = 100;
  static double proportionOfSimilarity = 0.8;
  static Set alreadyDisplayedGlobal = new HashSet();
  /**
   * Maps each annotation label to the ordered list of properties followed from a node to reach its
   * targets. main must fill it before searchCommonProperties runs, because both the reference
   * counting and the scoring iterate it. Being a HashMap, the ANNOT groups come out in no fixed
   * order.
   */
  static Map includ = new HashMap();
  static Set graphVizDisplayedNodes = new HashSet();
  static StringBuffer graphVizScript = new StringBuffer();
  static Map resultGraph = new HashMap();
  static Resource specieNode;
  /**
   * Accession of the species whose entities form the reference population. It is set from a
   * SPECIE= input line and is needed only when no readable reference file is given.
   */
  static String specieAcc = null;
  static int graphViznbGraphs = 0;
  /**
   * Main result file. main exits if OUT is unset, empty or cannot be opened, so later code prints
   * to it without a null check.
   */
  private static PrintWriter out = null;
  private static Set startNodes;
  /**
   * Number of entities in the reference population, the denominator of every annotation frequency.
   * getAnnotationsRef sets it, either from the size of the species' entity set or from the first
   * line of the reference file.
   */
  private static int populationSize = 0;
  private static Map resourcesDisplayLabel = new HashMap();
  private static String referenceFile = null;

  public static void main(String[] args) throws Exception {
    String outFile = System.getProperty("OUT");
    if (outFile != null && !outFile.equals("")) {
      try {
        out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, false)));
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (out == null) {
      System.out.println("an output file must be specified (OUT)");
      System.exit(1);
    }
    referenceFile = System.getProperty("REF_FILE");

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

    String line;
    Set nodesAcc = new HashSet();
    // Every line is echoed to standard error. Lines starting with # are then ignored. For NODE=
    // only the text up to the first space is kept, so "NODE=P12345 kinase" gives P12345. SPECIE=
    // keeps the last value seen, and other lines are skipped.
    while ((line = in.readLine()) != null) {
      System.err.println(line);
      if (!line.startsWith("#")) {
        if (line.startsWith("NODE=")) {
          String acc = line.substring(5).trim();
          int sep = acc.indexOf(' ');
          if (sep != -1)
            acc = acc.substring(0, sep).trim();
          nodesAcc.add(acc);
        } else if (line.startsWith("SPECIE=")) {
          specieAcc = line.substring(7).trim();
        }
      }
    }
    // Accessions are collected in a set, so a repeated NODE line counts only once toward the
    // minimum of two.
    if (nodesAcc.size() < 2) {
      System.out.println("at least two nodes must be specified");
      System.exit(1);
    }

    try {
      HibernateUtil.createDefaultSession();
    } catch (HibernateException he) {
      he.printStackTrace();
    }
    // Unknown accessions are reported and dropped rather than aborting the run, so the check below
    // applies the two-node minimum again to those actually found.
    startNodes = new HashSet();
    for (Iterator it = nodesAcc.iterator(); it.hasNext();) {
      String nodeAcc = (String) it.next();
      Resource node = resourceFactory.getResource(nodeAcc, false);
      if (node == null) {
        System.out.println("node " + nodeAcc + " not found");
      } else {
        startNodes.add(node);
      }
    }

    if (startNodes.size() < 2) {
      System.out.println("Less than Two nodes identified");
      System.exit(1);
    }

    // getTargets follows each path step by step. classifiedWith reaches classes directly, while
    // pubmedAnnotation goes from the protein to its entrezgene targets and from those to their
    // pubmed targets.
    List propertyPath = new ArrayList();
    propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:classifiedWith", false));
    includ.put("classifiedWith", propertyPath);
    propertyPath = new ArrayList();
    propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:entrezgene", false));
    propertyPath.add(resourceFactory.getResource("urn:lsid:uniprot.org:ontology:pubmed", false));
    includ.put("pubmedAnnotation", propertyPath);

    searchCommonProperties(startNodes, "");

    HibernateUtil.closeSession();
    if (out != null)
      out.close();
  }

  /**
   * For each path in includ, counts how many of the given nodes reach each expanded target, then
   * writes one ANNOT line per target with the binomial probabilities of that many hits. The mess
   * argument is not read.
   */
  private static void searchCommonProperties(Set resourceNodes, String mess) {
    int theParametersNumber;

    log.error("collecting all targets of reference nodes");

    for (Iterator resourcenode_it = resourceNodes.iterator(); resourcenode_it.hasNext();) {
      out.println("NODE=" + ((Resource) resourcenode_it.next()).getAcc());
    }
    Map referenceAnnotations = null;
    try {
      // Must run before the scoring loop, because it also sets populationSize, which the
      // probabilities divide by.
      referenceAnnotations = getAnnotationsRef();
    } catch (AllontoException e) {
      e.printStackTrace();
    } catch (HibernateException e) {
      e.printStackTrace();
    }

    for (Iterator propPath_it = includ.entrySet().iterator(); propPath_it.hasNext();) {
      Map.Entry entry = (Map.Entry) propPath_it.next();
      String propName = (String) entry.getKey();

      List propPath = (List) entry.getValue();
      //allTargets is a multiset
      Bag allTargets = new HashBag();

      // expand returns a set per node, so each node adds a given target at most once. A target's
      // count in the bag is therefore the number of nodes carrying it, from 1 to n.
      for (Iterator node_it = resourceNodes.iterator(); node_it.hasNext();) {
        Resource n = (Resource) node_it.next();
        Set targets = expand(n.getTargets(propPath));
        if (targets != null) {
          allTargets.addAll(targets);
        }
      }
      // now search for annotations that are present k times
      // in the computations that follow, the parameterNumber is the "number of parameters" of the probabilistic function (cf Colt)
      // and k is the number of repetitions

      Map commonTargets = new HashMap();
      for (Iterator allTargets_it = allTargets.uniqueSet().iterator(); allTargets_it.hasNext();) {
        Object elt = allTargets_it.next();
        int kValue = allTargets.getCount(elt);
        System.out.println(elt + " used " + kValue);
        int n = resourceNodes.size();
        // When the reference has no counts at all for this label, nbAnnotated stays 0, which gives
        // proba 0.
        Map targetCount = (Map) referenceAnnotations.get(propName);
        int nbAnnotated = 0;
        if (targetCount != null) {
          if (elt instanceof StringValue) {
            Integer nb = (Integer) targetCount.get(elt);
            // Entries with a count below 2 are not loaded from the reference file, so a missing
            // count is taken as 1.
            nbAnnotated = nb == null ? 1 : nb.intValue();
          } else {
            Integer nb = (Integer) targetCount.get(elt);
            if (nb == null) {
              nbAnnotated = 1;
            } else {
              nbAnnotated = nb.intValue();
            }
          }
        }
        // Reference frequency of the target. For example, 50 annotated entities out of a
        // population of 1000 gives proba 0.05.
        double proba = (double) nbAnnotated / (double) populationSize;
        theParametersNumber = kValue - 1;
        // Colt's binomialComplemented(j, n, p) sums terms j+1 through n, so passing k-1 gives P(X
        // ≥ k) for X binomial over n trials. binomial(k, n, p) sums terms 0 through k, giving P(X
        // ≤ k). With 5 nodes of which 3 share a target at p 0.05, the first value is P(X ≥ 3) over
        // 5 draws.
        double moreThanKProb = Probability.binomialComplemented(theParametersNumber, n, proba);
        double lessThanKProb = Probability.binomial(kValue, n, proba);

        commonTargets.put(elt, new Double(moreThanKProb));

        // A target that is neither a Resource nor a StringValue is written with an empty
        // identifier.
        String eltIdent = "";
        if (elt instanceof Resource) {
          eltIdent = ((Resource) elt).getAcc();
        } else if (elt instanceof StringValue) {
          eltIdent = "\"" + ((StringValue) elt).getValue() + "\"";
        }
        // Output fields are the label, the accession or quoted string, P(X ≥ k), P(X ≤ k), and k
        // over the reference count in parentheses, e.g. "(3/50)".
        out.println("ANNOT=" + propName + "," + eltIdent + "," + moreThanKProb + "," + lessThanKProb + ",(" + kValue + "/" + nbAnnotated + ")");
      }
    }
  }

  /**
   * Removes every element that is a transitive superclass of another element, keeping only the
   * most specific types. StringValues stay as they are, and null input returns null. A lookup
   * failure for one element only leaves that element's superclasses in place.
   */
  private static Set keepMostSpecific(Collection resourceTypes) {
    if (resourceTypes == null)
      return null;
    Set kept = new HashSet(resourceTypes);
    for (Iterator it = resourceTypes.iterator(); it.hasNext();) {
      Entity ent = (Entity) it.next();
      if (ent instanceof StringValue) {
        continue;
      }
      try {
        Resource res = (Resource) ent;
        Set superClasses = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
        if (superClasses == null)
          continue;
        // Elements are removed from the copy while iteration runs over the original input. A class
        // removed here therefore still gets its own superclasses pruned when its turn comes.
        kept.removeAll(superClasses);

      } catch (AllontoException e) {
        e.printStackTrace();
      }
    }
    return kept;
  }

  private static Set expand(Collection list) {
    // Superclasses are added first, so the sameAs step also sees them and adds their equivalents.
    // sameAs is followed one step only, not transitively, and null input passes through as null.
    return expandWithSameAs(expandWithSuperClasses(list));
  }

  /**
   * Returns the input plus the transitive superclasses of each Resource in it. A failed lookup for
   * an element is ignored.
   */
  private static Set expandWithSuperClasses(Collection list) {
    if (list == null)
      return null;
    Set expanded = new HashSet();
    for (Iterator it = list.iterator(); it.hasNext();) {
      Entity ent = (Entity) it.next();
      if (ent instanceof StringValue)
        continue;
      if (!(ent instanceof Resource)) {
        log.error("the entity is of type " + ent.getClass());
        continue;
      }
      Resource res = (Resource) ent;
      //add all super classes
      Set superTypes = null;
      try {
        superTypes = res.getTargets(resourceFactory.getSubClassProperty(), Resource.TRANSITIVE_SEARCH);
      } catch (AllontoException e) {
        //nothing
      }
      if (superTypes != null)
        expanded.addAll(superTypes);
    }
    // The original list is added at the end, which keeps the StringValues and other entities the
    // loop skipped; only the superclass lookup is limited to Resources.
    expanded.addAll(list);
    return expanded;
  }

  /**
   * Same pattern as expandWithSuperClasses, but it adds the direct sameAs targets of each
   * Resource, and a lookup failure is printed.
   */
  private static Set expandWithSameAs(Collection list) {
    if (list == null)
      return null;
    Set expanded = new HashSet();
    for (Iterator it = list.iterator(); it.hasNext();) {
      Entity ent = (Entity) it.next();
      if (ent instanceof StringValue)
        continue;
      if (!(ent instanceof Resource)) {
        log.error("the entity is of type " + ent.getClass());
        continue;
      }
      Resource res = (Resource) ent;
      //add all same Classes
      Set sameAs = null;
      try {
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
   * Keeps one member per sameAs group. A Resource is dropped when any of its sameAs targets is
   * already kept, so which member survives depends on iteration order. StringValues are kept as
   * they are, and any other entity type fails the cast to Resource.
   */
  private static Set removeSameAs(Collection list) {
    if (list == null)
      return null;
    Set newList = new HashSet();
    for (Iterator it = list.iterator(); it.hasNext();) {
      Entity ent = (Entity) it.next();
      if (ent instanceof StringValue) {
        newList.add(ent);
        continue;
      }
      Resource res = (Resource) ent;
      //add all same Classes
      Set sameAs = null;
      try {
        sameAs = res.getTargets(resourceFactory.getSameAsProperty());
      } catch (AllontoException e) {
        e.printStackTrace();
      }
      if (sameAs == null) {
        newList.add(res);
      } else {
        boolean alreadyInList = false;
        for (Iterator sameAs_it = sameAs.iterator(); sameAs_it.hasNext();) {
          Entity sameAs_ent = (Entity) sameAs_it.next();
          if (newList.contains(sameAs_ent)) {
            alreadyInList = true;
            break;
          }
        }
        if (!alreadyInList) {
          newList.add(res);
        }
      }
    }
    return newList;
  }

  /**
   * Returns, per property label, a map from each target entity to the number of reference entities
   * annotated with it, and sets populationSize. With a readable REF_FILE it parses that file.
   * Otherwise it needs SPECIE=, computes the counts, and writes them to REF_FILE when a non-empty
   * name was given, so a missing file is created on the first run and read on later runs.
   */
  private static Map getAnnotationsRef() throws AllontoException, HibernateException {

    BufferedReader refIn = null;
    if (referenceFile != null) {
      try {
        refIn = new BufferedReader(new FileReader(referenceFile));
      } catch (FileNotFoundException e) {
        refIn = null;
      }
    }
    Map referenceAnnotations = new HashMap();
    // An empty REF_FILE name fails to open and also ends up here, but the length check below keeps
    // it from being written.
    if (refIn == null) {
      if (specieAcc == null) {
        System.out.println("a reference specie or a reference file must be specified");
        System.exit(1);
      }
      Set referenceNodes = new HashSet();
      specieNode = resourceFactory.getResource(specieAcc, false);
      if (specieNode == null) {
        System.out.println("specie " + specieAcc + " not found");
        System.exit(1);
      }
      log.error("collecting reference nodes");
      Resource organismProperty = resourceFactory.getResource("urn:lsid:uniprot.org:ontology:organism", false);
      log.error("organism=" + organismProperty);
      log.error("organisminverse=" + organismProperty.getInverse());
      // Following the inverse of the organism property from the species node yields every entity
      // whose organism is that species; this set is the reference population.
      referenceNodes = specieNode.getTargets(organismProperty.getInverse());
      log.error("Reference nodes collected. size=" + referenceNodes.size());
      log.error("collecting all targets of reference nodes");
      populationSize = referenceNodes.size();

      int ctr = 0;
      for (Iterator node_it = referenceNodes.iterator(); node_it.hasNext();) {
        ctr++;
        if (ctr % 10 == 0)
          log.error(ctr + "");
        Resource n = (Resource) node_it.next();
        for (Iterator propPath_it = includ.entrySet().iterator(); propPath_it.hasNext();) {
          Map.Entry entry = (Map.Entry) propPath_it.next();
          String propName = (String) entry.getKey();

          List propPath = (List) entry.getValue();
          // Uses the same expansion as the input nodes, so reference counts and observed counts
          // cover the same hierarchy. Since targets is a set, each count is the number of
          // reference entities carrying the target.
          Set targets = expand(n.getTargets(propPath));
          if (targets != null) {
            Map targetCount = (Map) referenceAnnotations.get(propName);
            if (targetCount == null)
              targetCount = new HashMap();
            for (Iterator targets_it = targets.iterator(); targets_it.hasNext();) {
              Entity aTarget = (Entity) targets_it.next();
              Integer count = (Integer) targetCount.get(aTarget);
              if (count == null)
                count = new Integer(1);
              else
                count = new Integer(count.intValue() + 1);
              targetCount.put(aTarget, count);
            }
            referenceAnnotations.put(propName, targetCount);
          }
        }
      }
      if (referenceFile != null && referenceFile.length() > 0) {
        //write file
        try {
          // This local writer shadows the static out field, so closing it here leaves the main
          // result file open.
          PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(referenceFile, false)));
          // Cache format: the first line holds the population size, then each target gets one
          // tab-separated line with the label, the numeric entity id or the quoted string value,
          // and its count.
          out.println(populationSize);
          for (Iterator refAnnotations_it = referenceAnnotations.keySet().iterator(); refAnnotations_it.hasNext();) {
            String propName = (String) refAnnotations_it.next();
            Map mapCount = (Map) referenceAnnotations.get(propName);

            for (Iterator mapCount_it = mapCount.entrySet().iterator(); mapCount_it.hasNext();) {

              Map.Entry entry = (Map.Entry) mapCount_it.next();
              Entity target = (Entity) entry.getKey();
              if (target instanceof Resource) {
                out.println(propName + "\t" + target.getId() + "\t" + entry.getValue());
              } else if (target instanceof StringValue) {
                String value = "\"" + ((StringValue) target).getValue() + "\"";
                out.println(propName + "\t" + value + "\t" + entry.getValue());
              }
            }
          }
          out.flush();
          out.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
      Session sess = HibernateUtil.currentSession();
      try {
        String line = refIn.readLine();
        // The first line must be the population size. Lines starting with # are skipped only after
        // it.
        populationSize = Integer.parseInt(line.trim());
        Map id2entity = new HashMap();
        while ((line = refIn.readLine()) != null) {
          if (!line.startsWith("#")) {
            StringTokenizer st = new StringTokenizer(line, "\t");
            // Any line without exactly three tab-separated fields ends the program.
            if (st.countTokens() != 3) {
              log.fatal("problem in the format of the line " + line);
              System.exit(1);
            }
            String propName = st.nextToken();
            String targetValue = st.nextToken();
            Integer count = Integer.decode(st.nextToken());
            // Targets counted once are skipped when loading, which is why the lookup in
            // searchCommonProperties treats a missing count as 1.
            if (count.intValue() < 2)
              continue;
            Map mapCount = (Map) referenceAnnotations.get(propName);
            if (mapCount == null) {
              mapCount = new HashMap();
              referenceAnnotations.put(propName, mapCount);
            }
            if (!targetValue.startsWith("\"")) {
              //this is an entity
              Integer targetId = Integer.decode(targetValue);
              // Each id is loaded through the Hibernate session only once and cached in id2entity,
              // so an id repeated under several labels reuses the same Entity object.
              Entity target = (Entity) id2entity.get(targetId);
              if (target == null) {
                target = (Entity) sess.load(Entity.class, targetId);
                id2entity.put(targetId, target);
              }
              mapCount.put(target, count);
            } else {
              // Strips the surrounding quotes and keys by the StringValue, as the computed counts.
              mapCount.put(new StringValue(targetValue.substring(1, targetValue.length() - 1)), count);
            }
          }
        }
      } catch (NumberFormatException e) {
        // A malformed number or a read error stops parsing, and the counts gathered up to that
        // line are returned.
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return referenceAnnotations;
  }

}

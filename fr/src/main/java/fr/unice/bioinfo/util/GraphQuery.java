/*
 * Answers path queries over the ontology store: main reads START=, END= and PATH=[p1, p2, ...]
 * lines from standard input, echoing each line to standard error, and exactly one of START or END
 * is allowed. The named resource is resolved through the shared resource factory, and each
 * property of the path is applied in turn by nextStep, which turns the set of resources reached so
 * far into the set reached by one more hop. With END, the path is walked from the end point, last
 * property first, using each property's inverse. The final set is printed, then one accession or
 * string value per line.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GraphQuery {
	private static Log log = LogFactory.getLog(GraphQuery.class);

	/**
	 * Set once by the static initializer before main runs, and shared by main and nextStep for
	 * every lookup.
	 */
	private static ResourceFactory resourceFactory;
	
	static int maxResults = 100;

	static {
		resourceFactory = AllontoFactory.getResourceFactory();
	}
	
    public static void main(String[] args) throws Exception {
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	StringBuffer rdfres = new StringBuffer();
	OwlQuery oq = new OwlQuery();
	
	String line;
	String start = null, end = null;
	List path = new ArrayList();
	// Lines beginning with '#' are skipped. A later START or END line overrides an earlier one,
	// and each PATH line appends its properties to the same list.
	while((line = in.readLine()) != null) {
	    System.err.println(line);
	    if(line.startsWith("#")) {
		continue;
	    }
	    if(line.startsWith("START=")) {
		start = line.substring("START=".length());
	    } else if(line.startsWith("END=")) {
		end = line.substring("END=".length());
	    } else if(line.startsWith("PATH=")) {
		String query = line.substring("PATH=".length());
		// For "PATH=[a, b]" the brackets are stripped and the tokens are trimmed, giving the path
		// [a, b]. "PATH=[]" adds nothing and fails the empty-path check below.
		if(!(query.startsWith("[") && query.endsWith("]"))) {
		    System.out.println("query must be enclosed with '[' and ']'");
		    System.exit(1);
		}
		query = query.substring(1, query.length() - 1);
		StringTokenizer st = new StringTokenizer(query, ",");
		while(st.hasMoreTokens()) {
		    path.add(st.nextToken().trim());
		}
	    }
	}
	
	// The two checks together require exactly one of START and END.
	if(start == null && end == null) {
	    System.out.println("a start point or a end point must be specified");
	    System.exit(1);
	}
	if(start != null && end != null) {
	    System.out.println("a start point and a end point cannot be specified at the same time");
	    System.exit(1);
	}

	if(path.isEmpty()) {
	    System.out.println("a path must be specified");
	    System.exit(1);
	}
	
	try {
	    // A session failure is only printed, so the lookups below still run.
	    HibernateUtil.createDefaultSession();
	} catch(HibernateException he) {
	    he.printStackTrace();
	}	
	
	// when an end point is given, the path is walked backwards through inverse properties
	boolean inversePath = (end != null);

	Resource startResource = inversePath?resourceFactory.getResource(end, false):resourceFactory.getResource(start, false);
	if(startResource == null) {
	    System.out.println("resource "+(inversePath ? end : start)+" not found");
	    System.exit(1);
	}
	Set reached = new HashSet();
	reached.add(startResource);

	if(inversePath) {
	    // For the path [p, q] and end point E, reversing makes the walk start from E along the
	    // inverse of q, then the inverse of p.
	    Collections.reverse(path);
	}
	
	Iterator it = path.iterator();
	while(it.hasNext()) {
	    String propName = (String)it.next();
	    Resource prop = resourceFactory.getResource(propName);
	    // The null check comes before getInverse. A property that has no inverse also ends up null
	    // and gets the "not found" message.
	    if(inversePath && prop != null) {
		prop = prop.getInverse();
	    }
	    if(prop == null) {
		System.out.println("property " + propName + " not found");
		System.exit(1);
	    }
	    // Each step replaces the whole set. Once it is empty, every later step keeps it empty.
	    reached = nextStep(reached, prop);
	}

	System.out.println("reached=" + reached);
	it = reached.iterator();
	while(it.hasNext()) {
	    Object target = it.next();
	    String display = null;
	    // A string value can only be reached by the last property: nextStep follows resources only.
	    if(target instanceof Resource) {
		display = ((Resource)target).getAcc();
	    } else {
		display = ((StringValue)target).getValue();
	    }
	    System.out.println(display);
	}
	
	HibernateUtil.closeSession();
    }
	
	// follows prop (and its sub-properties) from every reached resource and its sameAs equivalents
	private static Set nextStep(Set reached, Resource prop) {
	    Set nextReached = new HashSet();
	    
	    Iterator it = reached.iterator();
	    while(it.hasNext()) {
		Object obj = it.next();
		// Only resources have outgoing properties, so string values reached earlier lead nowhere.
		if(!(obj instanceof Resource)) {
		    continue;
		}
		Resource current = (Resource)obj;
		Set currents = new HashSet();
		currents.add(current);
		Set allTargets = new HashSet();
		try {
		    // The resource and everything it is declared sameAs are queried together, so a link
		    // stored on any equivalent still counts.
		    Set sameAs = current.getTargets(resourceFactory.getSameAsProperty());
		    if(sameAs != null) {
			currents.addAll(sameAs);
		    }
		    for(Iterator currents_it = currents.iterator(); currents_it.hasNext(); ) {
			// Targets through sub-properties of prop count as well. The HashSet merges results
			// that several equivalents share.
			Set targets = ((Resource)currents_it.next()).getTargets(prop, Resource.USE_SUBPROPERTIES);
			if(targets != null) {
			    allTargets.addAll(targets);
			}
		    }
		} catch(AllontoException e) {
		    // Any store error stops the whole program, not just this resource.
		    e.printStackTrace();
		    System.exit(1);
		}
		nextReached.addAll(allTargets);
	    }
	    
	    return nextReached;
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

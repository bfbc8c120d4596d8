package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InMemoryResourceFactory.java
 * <br> <br>
 * Keeps everything in memory.
 */
@SuppressWarnings("unchecked")
public class InMemoryResourceFactory extends DefaultResourceFactory implements ResourceFactory {

    /**
     * Shared by every instance of the class.
     */
    static Log log = LogFactory.getLog(InMemoryResourceFactory.class);

    //resources
    protected  static Map resHash = new HashMap();

    //namespaces
    protected static Map nsHash = new HashMap();

    //relationships
    protected static Set relationshipSet = new HashSet();

    /**
     * Ids are pre-incremented on creation, so the first resource or namespace gets 0, the next 1,
     * and so on. These counters belong to each instance, while the maps above are static and
     * shared by every factory.
     */
    protected int last_resource_id = -1;
    protected int last_namespace_id = -1;
    protected int last_relationship_id = -1;

    /**
     * Lazily filled caches of well-known resources from the parent factory. A null value means the
     * resource has not been looked up yet, and the getters below fill it on first use.
     */
    protected Resource instanceOfProperty = null;
    protected Resource subsumeProperty = null;
    protected Resource subsumedByProperty = null;

    protected Resource subPropertyProperty = null;
    protected Resource superPropertyProperty = null;

    protected Resource nameProperty = null;
    protected Resource inverseProperty = null;
    protected Resource transitiveProperty = null;
    protected Resource typeProperty = null;
    protected Resource trueProperty = null;
    protected Resource globalContext = null;
    protected Resource sameAsProperty = null;
    protected Collection sameAsProperties = null;
    protected Resource staticDefProperty = null;

    /**
    * Empties the cache generated in a previous life, if any
    */
    public void emptyCache() {
        // The maps, the relationships, the parent's caches and the fields nulled below are reset.
        // The id counters are kept, so ids go on counting from where they were. Because the maps
        // are static, this clears them for every instance.
        super.emptyCache();
        resHash = new HashMap();
        nsHash = new HashMap();
        relationshipSet = new HashSet();

        instanceOfProperty = null;
        subsumeProperty = null;
        subsumedByProperty = null;

        subPropertyProperty = null;
        superPropertyProperty = null;

        nameProperty = null;
        inverseProperty = null;
        transitiveProperty = null;
        typeProperty = null;
        trueProperty = null;
        globalContext = null;
        sameAsProperty = null;
        sameAsProperties = null;

        staticDefProperty = null;
    }

    /**
    * Returns the A: container
    *
    * @return aGlobalContext
    */
    public synchronized Resource getGlobalContext() throws AllontoException {
        // The value is cached after the first lookup. The method is synchronized so that
        // concurrent first calls do not both query the parent. The other property getters below
        // follow the same pattern.
        if(globalContext == null) {
            globalContext = super.getGlobalContext();
        }

        return globalContext;
    }

    /**
    * Corresponds to LITTERAL:"value"
    * This enables as identify function for values which must be resources. And a get function also.
    *
    * @param value the value of the searched/created literal
    * @param forceCreate true => creates the resource if it does not exist
    * @return literal resource
    */
    public synchronized StringValue getStringValue(String value, boolean forceCreate) throws AllontoException {
	// Literals live in their own map, keyed by their raw text.
	if (value == null)
            throw new AllontoException("getStringValue function called with a null value");

        // Returns null when the value is unknown and forceCreate is false.
        StringValue sv = (StringValue) literalHash.get(value);
        if (sv == null) {
            if (forceCreate) {
                sv = createStringValue(value);
            }
        }

        return sv;
    }

    /**
    * Returns all the resources which are typed UNDER the given parameter (typed "resourceType")
    *
    * @param resourceType the resource to look for
    * @param onlyDirectAssoc true => only explicit instanceOf/type relationship
    * @return set of matching resources
    */
    public Set getResourcesOfType(Resource resourceType, boolean onlyDirectAssoc) throws AllontoException {
        // types holds resourceType itself plus, unless onlyDirectAssoc is set, every resource
        // reached from it through the superclass property transitively. A null answer is treated
        // as none.
        Collection types = new HashSet();
        if (! onlyDirectAssoc) {
            types = resourceType.getTargets(getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);
            if (types == null) {
                types = new HashSet();
            }
        }
        types.add(resourceType);

	Set resources = new HashSet();
        Collection allResources = resHash.values();
        Iterator it = allResources.iterator();
	while(it.hasNext()) {
            Resource res = (Resource) it.next();

            // A resource matches when at least one of its types is in types. A fresh copy is made
            // on each pass because retainAll changes the set it is called on.
            Set tmpSet = new HashSet();
            tmpSet.addAll(types);
            tmpSet.retainAll(res.getResourceTypes());
            if (! tmpSet.isEmpty()) {
                resources.add(res);
            }
        }

        return resources;
    }

    //creation
    /**
    * Creates the resource in the datastore
    * Should use getResource whenever possible.
    *
    * @param value the value of the searched/created literal
    * @return an instanciated resource if successful
    */
    public synchronized Resource createResource(String value) throws AllontoException {
        // put replaces any entry under the same value, and the new resource gets a fresh id.
        // getResource avoids this by looking the value up first.
        Resource res = new Resource(value);
        res.setId(++last_resource_id);
        resHash.put(value, res);

        return res;
    }

    /**
    * Creates the resource in the datastore. value must be unique !!!
    * Should use getStringValue whenever possible.
    *
    * @param value the value of a letteral
    * @return an instanciated resource if successful
    */
    public StringValue createStringValue(String value) throws AllontoException {
        StringValue res = new StringValue(value);
        res.setId(++last_resource_id);

        literalHash.put(value, res);

        return res;
    }

    /**
    * Returns the A: property
    *
    * @return aInverseProperty
    */
    public synchronized Resource getInverseProperty() throws AllontoException {
        if(inverseProperty == null) {
            inverseProperty = super.getInverseProperty();
        }

        return inverseProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aTrueProperty
    */
    public synchronized Resource getTrueProperty() throws AllontoException {
        if(trueProperty == null) {
            trueProperty = super.getTrueProperty();
        }

        return trueProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aSameAsProperty
    */
    public synchronized Resource getSameAsProperty() throws AllontoException {
        if(sameAsProperty == null) {
            sameAsProperty = super.getSameAsProperty();
        }

        return sameAsProperty;
    }

    /**
    * Return A: properties
    *
    * @return aSameAsProperties
    */
    public synchronized Collection getSameAsProperties() throws AllontoException {
        // The same collection instance is returned to every caller once it is cached.
        if(sameAsProperties == null) {
            sameAsProperties = super.getSameAsProperties();
        }

        return sameAsProperties;
    }

    /**
    * Returns the A: property
    *
    * @return aNameSameAsProperty
    */
    public synchronized Resource getNameProperty() throws AllontoException {
        if(nameProperty == null) {
            nameProperty = super.getNameProperty();
        }

        return nameProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aSubClassProperty
    */
    public synchronized Resource getSubClassProperty() throws AllontoException {
        if(subsumeProperty == null) {
            subsumeProperty = super.getSubClassProperty();
        }

        return subsumeProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aSuperClassProperty
    */
    public synchronized Resource getSuperClassProperty() throws AllontoException {
        if(subsumedByProperty == null) {
            subsumedByProperty = super.getSuperClassProperty();
        }

        return subsumedByProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aSubPropertyProperty
    */
    public synchronized Resource getSubPropertyProperty() throws AllontoException {
        if(subPropertyProperty == null) {
            subPropertyProperty = super.getSubPropertyProperty();
        }

        return subPropertyProperty;
    }

    /**
    * Returns the A: property
    *
    * @return aSuperPropertyProperty
    */
    public synchronized Resource getSuperPropertyProperty() throws AllontoException {
        if(superPropertyProperty == null) {
            superPropertyProperty = super.getSuperPropertyProperty();
        }

        return superPropertyProperty;
    }

    /**
    * Returns the A: resource
    *
    * @return aTransitiveProperty
    */
    public synchronized Resource getTransitiveProperty() throws AllontoException {
        if(transitiveProperty == null) {
            transitiveProperty = super.getTransitiveProperty();
        }

        return transitiveProperty;
    }

    /**
    * Returns the TYPE: resource
    *
    * @return aTypeProperty
    */
    public synchronized Resource getTypeProperty() throws AllontoException {
        if(typeProperty == null) {
            typeProperty = super.getTypeProperty();
        }

        return typeProperty;
    }

    /**
    * Returns the A: resource
    *
    * @return aStaticDefProperty
    */
    public synchronized Resource getStaticDefProperty() throws AllontoException {
        if(staticDefProperty == null) {
            staticDefProperty = super.getStaticDefProperty();
        }

        return staticDefProperty;
    }

    //STATS
    /**
    * Returns the number of resources, considering a view being applied or not
    *
    * @return aNumberOfResources
    */
    public int getNbResources() throws AllontoException {
        return resHash.size();
    }

    /**
    * Returns the number of literals, considering a view being applied or not
    *
    * @return aNbLiterals
    */
    public int getNbLiterals() throws AllontoException {
        return literalHash.size();
    }

    /**
    * Returns root classes (i.e. those resources for which targets of the subClassProperty
    * are found), or null if there is none
    *
    * @return aRootClasses
    */
    public Collection getRootClasses() throws AllontoException {
        Set roots = new HashSet();

        Iterator it = resHash.values().iterator();
        while(it.hasNext()) {
            Resource res = (Resource) it.next();
            Collection superclasses = res.getTargets(getSubClassProperty());
            if (superclasses != null) {
                roots.add(res);
            }
        }

        // Callers get null rather than an empty set when nothing matched.
        if (roots.isEmpty()) {
            return null;
        } else {
            return roots;
        }
    }

    //TRIPLES
    /**
    * Returns all the relationships given a source, property and context
    *
    * @param source the source resource
    * @param property the property
    * @param context the context (can be null)
    * @return relationships of source according to context
    */
    public Collection getTargets(Resource source,
                         Resource property,
                         Resource context) throws AllontoException {

        // Matching is by reference (==), not equals, so source, property and context must be the
        // very instances this factory holds. A null context matches relationships in every
        // context. The result holds Relationship objects, stop marks included, not target
        // resources.
        Set targets = new HashSet();

        Iterator it = relationshipSet.iterator();
        while (it.hasNext()) {
            Relationship rel = (Relationship) it.next();
            if (rel.getSource() == source && rel.getProperty() == property) {
                if (context == null) {
                    targets.add(rel);
                } else {
                    if (rel.getContext() == context) {
                        targets.add(rel);
                    }
                }
            }
        }

        return targets;
    }

    /**
    * Returns all the targets given a source, property and a context criterion.
    * This is used for posing queries with time machine parameters (at a given time and for a given originator)
    *
    * @param source the source resource
    * @param property the property
    * @param criterion the criterion the contexts, time and originators must match
    * @return targets of source according to criterion
    */
    public Collection getTargets(final Resource source, final Resource property, final Criterion criterion) {

        // Replays start and stop marks in time order to find the targets present at the
        // criterion's time for its originators. Unlike the overload above, this one compares with
        // equals.
        final Set allTargetsToAdd = new HashSet();
        final Set allTargetsToRemove = new HashSet();
        List allOperations = new ArrayList();

        final Iterator it = relationshipSet.iterator();
        while(it.hasNext()) {
            final Relationship rel = (Relationship) it.next();

            if (! rel.getSource().equals(source) ||
                ! rel.getProperty().equals(property)) {
                    continue;
            }

            //criterion
            final Resource context = rel.getContext();
            // Contexts the criterion rejects are skipped before any time or originator check.
            if (! (context instanceof Context) || ! criterion.eval((Context) context)) {
                continue;
            }

            final Resource dest = rel.getTarget();
            boolean toBeRemoved = false;
            boolean toBeAdded = false;

            //checks whether the creation date is prior to wished criterion time
            //checks start_bit of relationship
            //check whether the relationship originator is in the originators of the criterion
            if (rel.getCreation_date() <= criterion.getTime() &&
                ! rel.isStart()) {
                    // A stop mark created at or before the criterion time by a listed originator
                    // becomes a removal. addTarget and removeTarget never set creation_date, so
                    // their marks keep 0 and pass any criterion time of 0 or more. Their origin is
                    // the default origin from Relationship, so the originators must contain it.
                    if (criterion.getOriginators().contains(rel.getOrigin())) {
                            toBeRemoved = true;
                    }
            }
            if (rel.getCreation_date() <= criterion.getTime() &&
                rel.isStart()) {
                    if (criterion.getOriginators().contains(rel.getOrigin())) {
                        toBeAdded = true;
                    }
            }

            //operations are accumulated
            Set allTargets = new HashSet();
            allTargets.add(dest);
            if (toBeAdded) {
                allOperations.add(new Object[] {new Long(rel.getCreation_date()), "A", allTargets});
                allTargetsToAdd.addAll(allTargets);
            }
            if (toBeRemoved) {
                allOperations.add(new Object[] {new Long(rel.getCreation_date()), "R", allTargets});
                allTargetsToRemove.addAll(allTargets);
            }
        }

         //all operations are sorted
        Set allTargets = new HashSet();

        // Operations are ordered by time, then by tag. Since "A" sorts before "R", an add and a
        // remove at the same time leave the target removed. Example: A at 5 and R at 5 give no
        // target, while R at 3 followed by A at 5 keeps it.
        Comparator comp = new Comparator() {
            public int compare(Object o1, Object o2) {
                Long time1 = (Long) ((Object[]) o1)[0];
                Long time2 = (Long) ((Object[]) o2)[0];

                if (! time1.equals(time2)) {
                    return time1.compareTo(time2);
                } else {
                    return ((String) ((Object[]) o1)[1]).compareTo((String) ((Object[]) o2)[1]);
                }
            }
        };
        Collections.sort(allOperations, comp);

        //only the last operation is applied in case of duplicates
        Iterator op_it = allOperations.iterator();
        // Replaying in order means the latest mark for a target decides whether that target is
        // present.
        while(op_it.hasNext()) {
            Object[] tuple = (Object[]) op_it.next();
            if (tuple[1].equals("A")) {
                allTargets.addAll((Set) tuple[2]);
            } else if (tuple[1].equals("R")) {
                allTargets.removeAll((Set) tuple[2]);
            }
        }

        return allTargets;
    }

    /**
    * Add a RELATION to database
    *
    * @param source the source resource
    * @param property the property
    * @param target the target
    * @param context the context (can be null)
    */
    public void addTarget(Resource source, Resource property, Resource target, Resource context) throws AllontoException {
        Relationship rel = new Relationship(source, property, target, context, this);
        // Relationship equality also covers start, date, origin and depth. An add and a remove of
        // the same triple are therefore kept as separate marks, while a repeated identical add is
        // dropped by the set. An add lifts the stop mark of an earlier remove, so the triple holds
        // again.
        relationshipSet.add(rel);
        rel = new Relationship(source, property, target, context, this);
        rel.setStart(false);
        relationshipSet.remove(rel);
    }

    /**
    * Remove a RELATION from database (by adding a real remove)
    *
    * @param source the source resource
    * @param property the property
    * @param target the target
    * @param context the context (can be null)
    */
    public void removeTarget(Resource source, Resource property, Resource target, Resource context) throws AllontoException {
        Relationship rel = new Relationship(source, property, target, context, this);
        // A stop mark is added and the start mark is never deleted. Readers must replay the marks
        // to know whether the triple holds.
        rel.setStart(false);

        relationshipSet.add(rel);
    }

    /**
    * Returns all the properties which are valuated for a given source resource
    *
    * @param source the source resource
    * @return set of properties whose value is set for source resource
    */
    public Collection getResourceProperties(Resource source) {
        Set properties = new HashSet();

        Iterator it = relationshipSet.iterator();
        while (it.hasNext()) {
            Relationship rel = (Relationship) it.next();
            // Stop marks count too, so a property whose value was removed is still listed.
            if (rel.getSource() == source) {
                properties.add(rel.getProperty());
            }
        }

        return properties;
    }

    //RESOURCES
    /**
    * Returns a resource based on its label in database. If not, tries to create it
    *
    * @param key the label of the resource which tries to get from database
    * @param forceCreate true => creates the resource if it does not exist
    * @return a Resource if successful
    */
    public synchronized Resource getResource(String key, boolean forceCreate) throws AllontoException {
        if (key == null)
            throw new AllontoException("getResource function called with a null key");

        Resource res = (Resource) resHash.get(key);
        if (res == null) {
            if (forceCreate) {
                res = createResource(key);
            }
        }

        return res;
    }

    /**
    * Returns a resource based on its DB id in database
    *
    * @param id the id of the resource which tries to get from database
    * @return a Resource if successful
    */
    public synchronized Resource getResource(int id) throws AllontoException {
        // This is a linear scan over every resource, since ids are not indexed.
        if (id < 0)
            throw new AllontoException("getResource function called with id < 0");

        Iterator it = resHash.values().iterator();
        while (it.hasNext()) {
            Resource res = (Resource) it.next();
            if (res.getId() == id) {
                return res;
            }
        }

        return null;
    }

    /**
    * Returns a namespace based on its label in database. Tries, if needed, to create it
    *
    * @param key the label of the namespace which tries to get from database
    * @param forceCreate true => creates the namespace if it does not exist
    * @return a Namespace if successful
    */
    public Namespace getNamespace(String key, boolean forceCreate) throws AllontoException {
        if (key == null)
            throw new AllontoException("getNamespace function called with a null key");

        Namespace ns = (Namespace) nsHash.get(key);
        if (ns == null) {
            if (forceCreate) {
                ns = createNamespace(key);
            }
        }

        return ns;
    }

    /**
    * Returns a namespace based on its id in database
    *
    * @param id the id of the namespace which tries to get from database
    * @return a Namespace if successful
    */
    public synchronized Namespace getNamespace(int id) throws AllontoException {
        if (id < 0)
            throw new AllontoException("getNamespace function called with a id < 0");

        Iterator it = nsHash.values().iterator();
        while (it.hasNext()) {
            Namespace namespace = (Namespace) it.next();
            if (namespace.getNamespace_id() == id) {
                return namespace;
            }
        }

        return null;
    }

    /**
    * Creates the namespace in database
    * Should prefer using getNamespace
    *
    * @param key the value of the searched/created namespace
    * @return an instanciated namespace if successful
    */
    public synchronized Namespace createNamespace(String key) throws AllontoException {
        // Works like createResource: an existing namespace under this key is replaced by one with
        // a new id.
        Namespace namespace = new Namespace(key, this);
        namespace.setNamespace_id(++last_namespace_id);
        nsHash.put(key, namespace);

        return namespace;
    }

}

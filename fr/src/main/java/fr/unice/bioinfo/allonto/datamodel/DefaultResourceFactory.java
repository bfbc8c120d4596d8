/*
 * Keeps every resource, context and property of the graph in one map keyed by accession, and the
 * string literals in a second map keyed by their text. Lookups return the cached object, or build
 * and cache a new one when forceCreate is set, either passed in or taken from the field. The
 * well-known properties and the global context are built together by initProperties on first use.
 * Every getter for them first tests trueProperty alone, so after emptyCache the next such call
 * rebuilds all of them into the fresh maps.
 */
package fr.unice.bioinfo.allonto.datamodel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The in-memory factory: resources, contexts and literals live in its caches. Subclasses that
 * keep them elsewhere use these caches in front of their store. The well-known resources get
 * their accession here, and are created and wired (inverses) in initProperties.
 */
public class DefaultResourceFactory implements ResourceFactory {

	public static final String BIOWL = "http://www.unice.fr/bioinfo/owl/biowl#";
	public static final String TYPE_ACC = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	public static final String SUBCLASS_ACC = "http://www.w3.org/2000/01/rdf-schema#subClassOf";
	/**
	 * Not an RDF or OWL term: initProperties makes it the inverse of subClassOf, so each
	 * subClassOf arc added through addTarget also records the reverse superClassOf arc that
	 * getResourcesOfType walks.
	 */
	public static final String SUPERCLASS_ACC = BIOWL + "superClassOf";
	public static final String SUBPROPERTY_ACC = "http://www.w3.org/2000/01/rdf-schema#subPropertyOf";
	public static final String SUPERPROPERTY_ACC = BIOWL + "superPropertyOf";
	public static final String INVERSE_ACC = "http://www.w3.org/2002/07/owl#inverseOf";
	public static final String SAMEAS_ACC = "http://www.w3.org/2002/07/owl#sameAs";
	public static final String TRANSITIVE_ACC = "http://www.w3.org/2002/07/owl#TransitiveProperty";
	public static final String NAME_ACC = BIOWL + "name";
	public static final String STATICDEF_ACC = BIOWL + "staticDef";
	public static final String TRUE_ACC = BIOWL + "true";
	public static final String GLOBAL_CONTEXT_ACC = BIOWL + "globalContext";
	/**
	 * The end context of a context is named after it with this suffix.
	 */
	public static final String END_CONTEXT_SUFFIX = "END";

	/**
	 * getInstance builds a DefaultResourceFactory only while this is null; being protected, a
	 * subclass can set it first to have its own factory returned.
	 */
	protected static ResourceFactory instance = null;

	/**
	 * Resources, Properties and Contexts share this map, so one accession names at most one
	 * object, and a create call for a key replaces whatever was stored under it.
	 */
	protected Map resHash = new HashMap();
	protected Map literalHash = new HashMap();
	protected Context globalContext = null;
	/**
	 * Default used by the getters that take no forceCreate argument; false means a missing key
	 * yields null.
	 */
	protected boolean forceCreate = false;
	private boolean memoryCached = true;

	/**
	 * trueProperty also marks initialization: checkProperties and getTrueProperty test only it,
	 * and emptyCache clears only it.
	 */
	private Resource trueProperty = null;
	private Resource typeProperty = null;
	private Resource inverseProperty = null;
	private Resource sameAsProperty = null;
	private Resource nameProperty = null;
	private Resource subClassProperty = null;
	private Resource superClassProperty = null;
	private Resource subPropertyProperty = null;
	private Resource superPropertyProperty = null;
	private Resource transitiveProperty = null;
	private Resource staticDefProperty = null;

	protected DefaultResourceFactory() {
	}

	public static ResourceFactory getInstance() {
		if (instance == null) {
			instance = new DefaultResourceFactory();
		}
		return instance;
	}

	public void init() {
		try {
			// An AllontoException is printed and swallowed, so callers cannot tell whether the
			// well-known resources exist.
			initProperties();
		} catch (AllontoException e) {
			e.printStackTrace();
		}
	}

	public synchronized void initProperties() throws AllontoException {
		// trueProperty is assigned first, so that a Context built further down, which asks for
		// getTrueProperty, finds it set instead of entering initProperties again. All of these are
		// plain Resources, not Property objects, so getProperty returns null for their keys.
		trueProperty = getResource(TRUE_ACC, true);
		typeProperty = getResource(TYPE_ACC, true);
		inverseProperty = getResource(INVERSE_ACC, true);
		sameAsProperty = getResource(SAMEAS_ACC, true);
		nameProperty = getResource(NAME_ACC, true);
		subClassProperty = getResource(SUBCLASS_ACC, true);
		superClassProperty = getResource(SUPERCLASS_ACC, true);
		subPropertyProperty = getResource(SUBPROPERTY_ACC, true);
		superPropertyProperty = getResource(SUPERPROPERTY_ACC, true);
		transitiveProperty = getResource(TRANSITIVE_ACC, true);
		staticDefProperty = getResource(STATICDEF_ACC, true);
		globalContext = getContext(GLOBAL_CONTEXT_ACC, true);

		// The inverses are wired only after the global context exists, because setInverse asserts
		// arcs under it. inverseOf becomes its own inverse first, so that the next two calls also
		// record the mirror arc: subClassOf inverseOf superClassOf, then superClassOf inverseOf
		// subClassOf.
		inverseProperty.setInverse(inverseProperty);
		subClassProperty.setInverse(superClassProperty);
		subPropertyProperty.setInverse(superPropertyProperty);
	}

	/**
	 * Loads the well-known resources when they are not.
	 */
	protected void checkProperties() throws AllontoException {
		if (trueProperty == null)
			initProperties();
	}

	public void emptyCache() {
		// Old objects stay reachable by anyone holding them; only objects fetched after this call
		// come from the new maps.
		resHash = new HashMap();
		literalHash = new HashMap();
		globalContext = null;
		trueProperty = null;
	}

	public boolean isMemoryCached() {
		return memoryCached;
	}

	public void setMemoryCached(boolean memoryCached) {
		this.memoryCached = memoryCached;
	}

	public boolean isForceCreate() {
		return forceCreate;
	}

	public void setForceCreate(boolean forceCreate) {
		this.forceCreate = forceCreate;
	}

	/*
	 * resources and literals
	 */

	public Resource getResource(String key) throws AllontoException {
		return getResource(key, forceCreate);
	}

	public synchronized Resource getResource(String key, boolean forceCreate) throws AllontoException {
		// A null key fails here rather than becoming a HashMap entry that any later lookup could
		// reach.
		if (key == null)
			throw new AllontoException("getResource function called with a null key");

		Resource res = (Resource) resHash.get(key);
		if (res == null && forceCreate) {
			res = createResource(key);
		}
		return res;
	}

	public synchronized Resource getResource(int id) throws AllontoException {
		// A linear scan of the cache; since ids stay 0 until saved, asking for 0 returns any
		// unsaved resource, whichever HashMap order yields first.
		for (Iterator it = resHash.values().iterator(); it.hasNext();) {
			Resource res = (Resource) it.next();
			if (res.getId() == id) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Only resources created as a Property are properties here.
	 */
	public synchronized Property getProperty(String key, boolean forceCreate) throws AllontoException {
		// If the key already holds a plain Resource, it is kept and null is returned, even with
		// forceCreate.
		Resource res = getResource(key, false);
		if (res == null && forceCreate) {
			res = new Property(key);
			resHash.put(key, res);
		}
		return res instanceof Property ? (Property) res : null;
	}

	public Resource createResource(String key) throws AllontoException {
		// No lookup is done first: an existing entry, even a Context, is replaced. Callers check
		// beforehand, as createResourcesIfNeeded does.
		Resource res = new Resource(key);
		resHash.put(key, res);
		return res;
	}

	public void createResourcesIfNeeded(Set keySet) throws AllontoException {
		createResourcesIfNeeded(keySet, true);
	}

	public void createResourcesIfNeeded(Set keySet, boolean concrete) throws AllontoException {
		for (Iterator it = keySet.iterator(); it.hasNext();) {
			// Elements are turned into keys through toString, so the set may hold objects other
			// than Strings.
			String key = it.next().toString();
			if (getResource(key, false) == null) {
				// The concrete flag is set only on newly created resources; existing ones keep
				// theirs.
				createResource(key).setConcrete(concrete);
			}
		}
	}

	public StringValue getStringValue(String value) throws AllontoException {
		return getStringValue(value, forceCreate);
	}

	public synchronized StringValue getStringValue(String value, boolean forceCreate) throws AllontoException {
		if (value == null)
			throw new AllontoException("getStringValue function called with a null value");

		StringValue sv = (StringValue) literalHash.get(value);
		if (sv == null && forceCreate) {
			sv = createStringValue(value);
		}
		return sv;
	}

	public StringValue createStringValue(String value) throws AllontoException {
		StringValue sv = new StringValue(value);
		literalHash.put(value, sv);
		return sv;
	}

	public void createStringValuesIfNeeded(Set valueSet) throws AllontoException {
		for (Iterator it = valueSet.iterator(); it.hasNext();) {
			// Literals are always created here, whatever the forceCreate field holds.
			getStringValue(it.next().toString(), true);
		}
	}

	/**
	 * The resources typed with resourceType or, unless onlyDirectAssoc, with one of its
	 * subclasses.
	 */
	public Set getResourcesOfType(Resource resourceType, boolean onlyDirectAssoc) throws AllontoException {
		Set types = new HashSet();
		types.add(resourceType);
		if (!onlyDirectAssoc) {
			// Walking superClassOf transitively gathers every subclass. With A superClassOf B and
			// B superClassOf C, types becomes {A, B, C}, and a resource typed only with C is
			// returned for A.
			resourceType.collectReachableTargets(getSuperClassProperty(), types, Resource.TRANSITIVE_SEARCH);
		}
		Set resources = new HashSet();
		// Only resources already in this cache are scanned.
		for (Iterator it = resHash.values().iterator(); it.hasNext();) {
			Resource res = (Resource) it.next();
			if (!Collections.disjoint(types, res.getResourceTypes())) {
				resources.add(res);
			}
		}
		return resources;
	}

	public int getNbResources() throws AllontoException {
		return resHash.size();
	}

	public int getNbLiterals() throws AllontoException {
		return literalHash.size();
	}

	/**
	 * The superclasses that are no subclass themselves, W3C vocabulary left out.
	 */
	public Collection getRootClasses() throws AllontoException {
		Set classes = new HashSet();
		Set subClasses = new HashSet();
		// Any resource with subClassOf targets is a subclass, and its targets are candidate roots.
		// With C subClassOf B and B subClassOf A, classes is {B, A} and subClasses is {C, B},
		// leaving {A}.
		for (Iterator it = resHash.values().iterator(); it.hasNext();) {
			Resource res = (Resource) it.next();
			Set superClasses = res.getTargets(getSubClassProperty());
			if (superClasses != null && !res.getAcc().startsWith("http://www.w3.org/")) {
				subClasses.add(res);
				classes.addAll(superClasses);
			}
		}
		classes.removeAll(subClasses);
		// A W3C class such as a vocabulary root can still be a candidate here, since only the
		// subclass side was filtered in the first loop.
		for (Iterator it = classes.iterator(); it.hasNext();) {
			if (((Resource) it.next()).getAcc().startsWith("http://www.w3.org/")) {
				it.remove();
			}
		}
		return classes;
	}

	/*
	 * contexts, context switches and connectors
	 */

	public synchronized Context getContext(String key, boolean forceCreate) throws AllontoException {
		Object cntx = resHash.get(key);
		if (cntx instanceof Context) {
			return (Context) cntx;
		}
		// With forceCreate, a plain Resource stored under the key is replaced by the new Context.
		return forceCreate ? createContext(key) : null;
	}

	public synchronized Context createContext(String key) throws AllontoException {
		Context context = new Context(key);
		resHash.put(key, context);
		return context;
	}

	/**
	 * Same time and originator as the given context, but an end (start=false).
	 */
	public Context getEndContext(Context c, boolean forceCreate) throws AllontoException {
		// For a context "…#ctx" the end context is "…#ctxEND". An existing one is returned as it
		// is, without copying the time again.
		String key = c.getAcc() + END_CONTEXT_SUFFIX;
		Context end = getContext(key, false);
		if (end == null && forceCreate) {
			end = createContext(key);
			end.setTime(c.getTime());
			end.setStart(false);
			end.setAssertedBy(c.getAssertedBy());
		}
		return end;
	}

	public Connector createConnector() throws AllontoException {
		// Connectors and context switches are not cached; each call returns a new object.
		return new Connector();
	}

	public ContextSwitch createContextSwitch() throws AllontoException {
		return new ContextSwitch();
	}

	/*
	 * well-known resources
	 */

	public synchronized Resource getGlobalContext() throws AllontoException {
		checkProperties();
		return globalContext;
	}

	/**
	 * Every Context asks for it when it is built, Hibernate's loads included: it is loaded once,
	 * and never again while a load is going on.
	 */
	public synchronized Resource getTrueProperty() throws AllontoException {
		if (trueProperty == null)
			initProperties();
		return trueProperty;
	}

	public synchronized Resource getTypeProperty() throws AllontoException {
		checkProperties();
		return typeProperty;
	}

	public synchronized Resource getInverseProperty() throws AllontoException {
		checkProperties();
		return inverseProperty;
	}

	public synchronized Resource getSameAsProperty() throws AllontoException {
		checkProperties();
		return sameAsProperty;
	}

	public Collection getSameAsProperties() throws AllontoException {
		// A one-element set holding sameAs, built anew on each call.
		Set properties = new HashSet();
		properties.add(getSameAsProperty());
		return properties;
	}

	public synchronized Resource getNameProperty() throws AllontoException {
		checkProperties();
		return nameProperty;
	}

	public synchronized Resource getSubClassProperty() throws AllontoException {
		checkProperties();
		return subClassProperty;
	}

	public synchronized Resource getSuperClassProperty() throws AllontoException {
		checkProperties();
		return superClassProperty;
	}

	public synchronized Resource getSubPropertyProperty() throws AllontoException {
		checkProperties();
		return subPropertyProperty;
	}

	public synchronized Resource getSuperPropertyProperty() throws AllontoException {
		checkProperties();
		return superPropertyProperty;
	}

	public synchronized Resource getTransitiveProperty() throws AllontoException {
		checkProperties();
		return transitiveProperty;
	}

	public synchronized Resource getStaticDefProperty() throws AllontoException {
		checkProperties();
		return staticDefProperty;
	}
}

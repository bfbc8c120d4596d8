/*
 * Stores and fetches ontology resources, literals, contexts and their links through Hibernate, on
 * top of the in-memory caching of DefaultResourceFactory. Single lookups try the inherited cache
 * first, then query the database by accession or value, put any hit in resHash or literalHash when
 * memory caching is on, and can create and save a new object when nothing is found. checkSession
 * ties those caches to the thread's current Hibernate session, so every cached lookup calls it
 * before reading them. The bulk create methods query existing keys in batches and save only those
 * still missing. Root classes are computed from RDQL queries run through OwlQuery.
 */
package fr.unice.bioinfo.allonto.persistence;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Connector;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.ContextSwitch;
import fr.unice.bioinfo.allonto.datamodel.DefaultResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Namespace;
import fr.unice.bioinfo.allonto.datamodel.Relationship;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every database access goes through HibernateUtil.currentSession(), so objects created or found
 * here belong to the session current at the time of the call.
 */
public class PersistentResourceFactory extends DefaultResourceFactory implements ResourceFactory {

	static Log log = LogFactory.getLog(PersistentResourceFactory.class);

	/**
	 * The session whose objects the caches hold.
	 */
	private Session cachedSession = null;

	/**
	 * Used only by getInstance; it leaves the data source of HibernateUtil as it is.
	 */
	private PersistentResourceFactory() {
	}

	/**
	 * The sessions of this factory take their connections from the data source.
	 */
	public PersistentResourceFactory(DataSource dataSource) {
		// The data source is handed to HibernateUtil and not kept in a field of this factory.
		HibernateUtil.setDataSource(dataSource);
	}

	/**
	 * The caches hold the objects of one session: when the thread works in another session, they
	 * are emptied and the well-known resources are loaded in it, before anything else is.
	 */
	private void checkSession() throws AllontoException {
		try {
			Session sess = HibernateUtil.currentSession();
			// Sessions are compared by identity, so reopening a session, even on the same
			// connection, also clears the caches.
			if (sess != cachedSession) {
				// cachedSession is set before initProperties runs, so a checkSession call reached
				// during that loading finds the session already current and does not empty the
				// caches again.
				cachedSession = sess;
				emptyCache();
				initProperties();
			}
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * The session check comes first, so the superclass checks properties loaded in the current
	 * session and not ones left from an earlier session.
	 */
	protected void checkProperties() throws AllontoException {
		checkSession();
		super.checkProperties();
	}

	/**
	 * Creates the shared instance on the first call with the private constructor and returns the
	 * same object on later calls; the instance field is inherited.
	 */
	public static ResourceFactory getInstance() {
		if (instance == null) {
			instance = new PersistentResourceFactory();
		}
		return instance;
	}

	public synchronized Resource getResource(String key) throws AllontoException {
		// forceCreate here is the inherited default, so whether a missing key yields null or a new
		// resource depends on that field.
		return getResource(key, forceCreate);
	}

	public synchronized Resource getResource(String key, boolean forceCreate) throws AllontoException {

		if (key == null)
			throw new AllontoException("getResource function called with a null key");

		log.info("retrieving resource with key=" + key);

		Resource res = null;

		checkSession();
		// false stops the superclass from creating an in-memory resource on a cache miss, so a
		// miss falls through to the database query below.
		res = super.getResource(key, false);
		if (res != null)
			log.debug("resource is in cache");

		if (res == null) {
			try {
				log.info("access to database (to retrieve " + key + ")");
				Session sess = HibernateUtil.currentSession();

				Query q = sess.createQuery("from Resource as res where res.acc = :key");
				q.setString("key", key);
				List list = q.list();
				if (list.size() == 0) {
					log.debug("resource " + key + " not retrieved in database");
				} else if (list.size() == 1) {
					res = (Resource) list.iterator().next();
					log.debug("retrieved resource in database : " + key + "=" + res);
					if (isMemoryCached()) {
						resHash.put(key, res);
					}
				} else if (list.size() > 1) {
					log.warn("multiple resources found with accessor='" + key + "'");
					Iterator list_it = list.iterator();
					while (list_it.hasNext()) {
						Resource found = (Resource) list_it.next();
						if (key.equals(found.getAcc())) {
							res = found;
							break;
						}
					}
					if (isMemoryCached()) {
						resHash.put(key, res);
					}// just to avoid a further request to know the same
					// resource
				}
			} catch (HibernateException he) {
				he.printStackTrace();
				throw new AllontoException("exception thrown by Hibernate", he);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AllontoException("exception thrown while retrieving " + key, e);
			}
		}

		if (res != null) {
			log.debug("The resource was already created");
			return res;
		} else {
			if (forceCreate) {
				log.debug("Force the creation of the resource");
				// createResource saves the new resource in the current session and caches it, so a
				// second call with the same key finds it in memory.
				return createResource(key);
			} else {
				return res;
			}
		}
	}

	public synchronized Context getContext(String key, boolean forceCreate) throws AllontoException {
		if (key == null) {
			// A null key stands for the global context, created once through createContext(null)
			// and then kept in the inherited globalContext field, without any database lookup.
			if (globalContext == null) {
				globalContext = createContext(null);
			}
			return globalContext;
		}

		Context cntx = null;
		checkSession();

		if (cntx == null) {
			try {
				log.info("access to database (to retrieve " + key + ")");
				Session sess = HibernateUtil.currentSession();

				// Contexts are always read from the database here, since no in-memory lookup comes
				// before this query.
				Query q = sess.createQuery("from Context as res where res.acc = :key");
				q.setString("key", key);
				List list = q.list();
				if (list.size() == 0) {
					log.debug("resource " + key + " not retrieved in database");
				} else if (list.size() == 1) {
					cntx = (Context) list.iterator().next();
					log.debug("retrieved context in database : " + key + "=" + cntx);
					if (isMemoryCached()) {
						// Contexts go into the same resHash map as resources, keyed by accession.
						resHash.put(key, cntx);
					}
				} else if (list.size() > 1) {
					// As in getResource, only a row whose accession equals the key exactly is
					// kept, and in this branch the result is not cached.
					log.warn("multiple context found with accessor='" + key + "'");
					Iterator list_it = list.iterator();
					while (list_it.hasNext()) {
						Context found = (Context) list_it.next();
						if (key.equals(found.getAcc())) {
							cntx = found;
							break;
						}
					}
				}
			} catch (HibernateException he) {
				throw new AllontoException("exception thrown by Hibernate", he);
			}
		}

		if (cntx != null) {
			log.debug("The resource was already created");
			return cntx;
		} else {
			if (forceCreate) {
				log.debug("Force the creation of the resource");
				return createContext(key);
			} else {
				return cntx;
			}
		}
	}

	public synchronized StringValue getStringValue(String value) throws AllontoException {
		return getStringValue(value, forceCreate);
	}

	public synchronized StringValue getStringValue(String value, boolean forceCreate) throws AllontoException {

		if (value == null)
			throw new AllontoException("getStringValue function called with a null value");

		log.info("retrieving literal with value=" + value);

		StringValue sv = null;

		checkSession();
		// false stops the superclass from creating a literal, so a cache miss goes on to the
		// database.
		sv = super.getStringValue(value, false);
		if (sv != null)
			log.debug("literal is in cache");

		// try to retreive the stringValue from db
		if (sv == null) {
			try {
				log.debug("access to database (to retrieve " + value + ")");
				Session sess = HibernateUtil.currentSession();
				Query q = sess.createQuery("from StringValue as sv where sv.value = :value");
				q.setString("value", value);
				List list = q.list();
				if (list.size() == 0) {
					log.debug("literal " + value + " not retrieved in database");
				} else if (list.size() == 1) {
					sv = (StringValue) list.iterator().next();
					log.debug("retrieved literal in database : " + value + "=" + sv);
					if (isMemoryCached()) {
						literalHash.put(value, sv);
					}
				} else if (list.size() > 1) {
					// Unlike getResource, the first row is taken without comparing values and is
					// cached under the requested value.
					log.error("multiple literal found with accessor='" + value + "'");
					sv = (StringValue) list.iterator().next();
					if (isMemoryCached()) {
						literalHash.put(value, sv);
					}// just to avoid a further request to know the same literal
				}
			} catch (HibernateException he) {
				throw new AllontoException("exception thrown by Hibernate", he);
			}
		}

		if (sv != null) {
			log.debug("The literal was already created");
			return sv;
		} else {
			if (forceCreate) {
				log.debug("Force the creation of the literal");
				return createStringValue(value);
			} else {
				return sv;
			}
		}
	}

	/**
	 * The default includes resources typed with any class reached from resourceType through the
	 * superclass property.
	 */
	public Set getResourcesOfType(Resource resourceType) throws AllontoException {
		return getResourcesOfType(resourceType, false);
	}

	public synchronized Set getResourcesOfType(Resource resourceType, boolean onlyDirectAssoc) throws AllontoException {
		HashSet resources = new HashSet();
		checkSession();

		try {
			log.debug("access to database (to retrieve resources of type " + resourceType + ")");
			Session sess = HibernateUtil.currentSession();
			Query q;

			if (onlyDirectAssoc) {
				// Direct mode returns only resources whose resourceTypes collection contains
				// resourceType itself.
				q = sess.createQuery("select res from Resource as res inner join res.resourceTypes as types where :key in (types)");
				q.setEntity("key", resourceType);
			} else {
				Set sub = resourceType.getReachableTargets(getSuperClassProperty());
				// The set holds every resource reached transitively from resourceType through the
				// superclass property; a null result becomes an empty set so that resourceType is
				// still queried on its own.
				sub = resourceType.getTargets(getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);
				if (sub == null) {
					sub = new HashSet();
				}
				sub.add(resourceType);

				// distinct keeps a resource once even when several of its types are in the set.
				q = sess.createQuery("select distinct res from Resource as res inner join res.resourceTypes as types, Resource as type where type in (:key) and type in (types)");
				q.setParameterList("key", sub);
			}

			List result = q.list();
			if (result != null) {
				resources.addAll(result);
			}
			// Each result is cached under its accession, so later getResource calls on these keys
			// skip the database.
			if (isMemoryCached()) {
				Iterator it = resources.iterator();
				while (it.hasNext()) {
					Resource res = (Resource) it.next();
					resHash.put(res.getAcc(), res);
				}
			}
			return resources;
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * The resources whose accession ends with the identifier. The database's like ignores case
	 * and takes '_' for any character, so the accessions found are checked again.
	 */
	public synchronized Set getResourcesLike(String id) throws AllontoException {
		HashSet resources = new HashSet();
		checkSession();

		try {
			Session sess = HibernateUtil.currentSession();
			Query q = sess.createQuery("from Resource as res where res.acc like :pattern");
			// Only a leading wildcard is added, so id must match the end of the accession; for
			// example id "a_1" also matches "xab1" in the database, and the endsWith test then
			// drops it.
			q.setString("pattern", "%" + id);
			Iterator it = q.list().iterator();
			while (it.hasNext()) {
				Resource res = (Resource) it.next();
				if (res.getAcc().endsWith(id)) {
					resources.add(res);
				}
			}
			return resources;
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * The resources of the namespace with those identifiers (accession = namespace + identifier,
	 * checked again as in getResourcesLike).
	 */
	public synchronized Set getResources(Namespace ns, Collection ids) throws AllontoException {
		HashSet resources = new HashSet();
		Set keys = new HashSet();
		Iterator it = ids.iterator();
		while (it.hasNext()) {
			// Each id is turned into a string and appended to the namespace content; for example
			// content "ns:" and id 42 give the key "ns:42".
			keys.add(ns.getContent() + it.next());
		}
		checkSession();

		try {
			Session sess = HibernateUtil.currentSession();
			Query q = sess.createQuery("from Resource as res where res.acc in (:keys)");
			q.setParameterList("keys", keys);
			it = q.list().iterator();
			while (it.hasNext()) {
				Resource res = (Resource) it.next();
				// Rows whose accession is not exactly one of the built keys are dropped, in the
				// same way as in getResourcesLike.
				if (keys.contains(res.getAcc())) {
					resources.add(res);
				}
			}
			return resources;
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * The targets of the resources through any of the properties, as Resource.getTargets(Resource)
	 * reads them.
	 */
	public Set getTargets(Collection resources, Collection properties) {
		Set targets = new HashSet();
		for (Iterator it = resources.iterator(); it.hasNext();) {
			Resource res = (Resource) it.next();
			for (Iterator pit = properties.iterator(); pit.hasNext();) {
				// The result is the union over every resource and property pair; a property giving
				// null for a resource adds nothing.
				Set found = res.getTargets((Resource) pit.next());
				if (found != null) {
					targets.addAll(found);
				}
			}
		}
		return targets;
	}

	/**
	 * The same links as getTargets, resource targets only, one for each start context that
	 * asserts the target.
	 */
	public Set getRelationships(Collection resources, Collection properties) {
		Set relationships = new HashSet();
		for (Iterator it = resources.iterator(); it.hasNext();) {
			Resource res = (Resource) it.next();
			for (Iterator pit = properties.iterator(); pit.hasNext();) {
				Resource property = (Resource) pit.next();
				Set targets = res.getTargets(property);
				if (targets == null) {
					continue;
				}
				// The arcs map is keyed by property; its ContextSwitch maps each context to the
				// Connector that holds the targets asserted in that context.
				ContextSwitch cs = (ContextSwitch) res.getArcs().get(property);
				for (Iterator cit = cs.getCarcs().entrySet().iterator(); cit.hasNext();) {
					Map.Entry entry = (Map.Entry) cit.next();
					Context context = (Context) entry.getKey();
					// Only start contexts give relationships, so a target asserted in two start
					// contexts gives two relationships, one with each context.
					if (!context.isStart()) {
						continue;
					}
					for (Iterator tit = ((Connector) entry.getValue()).getTargets().iterator(); tit.hasNext();) {
						Object target = tit.next();
						// Literal targets are skipped, and a connector target counts only if
						// getTargets also returns it for this property.
						if (target instanceof Resource && targets.contains(target)) {
							relationships.add(new Relationship(res, property, (Resource) target, context, this));
						}
					}
				}
			}
		}
		return relationships;
	}

	/**
	 * No lookup happens first, so a caller that may already have this key should use getResource;
	 * the new resource is cached before it is saved.
	 */
	public Resource createResource(String key) throws AllontoException {
		Resource res = null;

		try {
			Session sess = HibernateUtil.currentSession();
			res = new Resource(key);
			if (isMemoryCached()) {
				resHash.put(key, res);
			}
			sess.save(res);
			return res;
		} catch (HibernateException he) {
			he.printStackTrace();
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * Same as createResource(String), with the concrete flag set before the save.
	 */
	public Resource createResource(String key, boolean concrete) throws AllontoException {
		Resource res = null;

		try {
			Session sess = HibernateUtil.currentSession();
			res = new Resource(key);
			res.setConcrete(concrete);
			if (isMemoryCached()) {
				resHash.put(key, res);
			}
			sess.save(res);
			return res;
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	public void createResourcesIfNeeded(Set keySet) throws AllontoException {
		// Resources created by this form are marked concrete.
		createResourcesIfNeeded(keySet, true);
	}
	/**
	 * Works in three phases: keys missing from the memory cache are gathered, the database is
	 * queried for them in batches, and only keys found in neither are created.
	 */
	public void createResourcesIfNeeded(Set keySet, boolean concrete) throws AllontoException {
		if (keySet == null) {
			return;
		}
		List keysToCreate = new Vector();
		checkSession();
		Iterator it = keySet.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			String key = null;
			if (obj instanceof String) {
				key = (String) obj;
			} else {
				// Non-string elements are keyed by their toString(), so the keys created are
				// strings whatever the set holds.
				key = obj.toString();
			}
			Resource res = super.getResource(key, false);
			if (res == null) {
				keysToCreate.add(key);
			}
		}

		// A separate copy is consumed batch by batch, while keysToCreate loses each key found in
		// the database.
		List keysToIter = new Vector(keysToCreate);

		// keys are looked up in the database in batches of this size
		int step = 5000;
		while (!keysToIter.isEmpty()) {
			try {
				Session sess = HibernateUtil.currentSession();
				Query q = sess.createQuery("from Resource as res where res.acc in (:keys)");
				// With 12000 missing keys the loop queries batches of 5000, 5000 and 2000, one
				// query each.
				q.setParameterList("keys", keysToIter.subList(0, Math.min(step, keysToIter.size())));
				Iterator iter = q.iterate();
				while (iter.hasNext()) {
					Resource resFound = (Resource) iter.next();
					// Removes the found accession from the keys to create, so it will not be saved
					// a second time.
					keysToCreate.remove(resFound.getAcc());
					if (isMemoryCached()) {
						resHash.put(resFound.getAcc(), resFound);
					}
				}
			} catch (HibernateException he) {
				throw new AllontoException("exception thrown by Hibernate", he);
			}
			// Clearing the subList view removes the batch just queried from keysToIter, which ends
			// the loop once every key has been queried.
			keysToIter.subList(0, Math.min(step, keysToIter.size())).clear();
		}

		it = keysToCreate.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Each remaining key is created and saved on its own, with the same concrete flag.
			createResource(key, concrete);
		}
	}

	public StringValue createStringValue(String value) throws AllontoException {
		StringValue stringValue = null;

		try {
			Session sess = HibernateUtil.currentSession();
			stringValue = new StringValue(value);
			// The literal is cached under its value before the save, as createResource does for
			// resources.
			if(isMemoryCached()){literalHash.put(value, stringValue);}
			sess.save(stringValue);
			return stringValue;
		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * The new keyless context is saved but not stored in globalContext, so getContext(null) does
	 * not return it.
	 */
	public synchronized Context createGlobalContext() throws AllontoException {
		Context context = null;

		try {
			Session sess = HibernateUtil.currentSession();
			context = new Context();
			sess.saveOrUpdate(context);
			return context;

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	/**
	 * Same three phases as createResourcesIfNeeded, with literal values in place of accessions and
	 * no concrete flag.
	 */
	public void createStringValuesIfNeeded(Set valueSet) throws AllontoException {

		if (valueSet == null) {
			return;
		}

		List valuesToCreate = new Vector();
		checkSession();
		Iterator it = valueSet.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			String value = null;
			if (obj instanceof String) {
				value = (String) obj;
			} else {
				value = obj.toString();
			}
			StringValue sv = super.getStringValue(value, false);
			if (sv == null) {
				valuesToCreate.add(value);
			}
		}

		List valuesToIter = new Vector(valuesToCreate);

		// values are looked up in the database in batches of this size
		int step = 5000;
		while (!valuesToIter.isEmpty()) {
			try {
				Session sess = HibernateUtil.currentSession();
				Query q = sess.createQuery("from StringValue as sv where sv.value in (:values)");
				q.setParameterList("values", valuesToIter.subList(0, Math.min(step, valuesToIter.size())));
				Iterator iter = q.iterate();
				while (iter.hasNext()) {
					StringValue svFound = (StringValue) iter.next();
					// The value found is removed from the values to create, so only values missing
					// from both the cache and the database are saved below.
					valuesToCreate.remove(svFound.getValue());
					if (isMemoryCached()) {
						literalHash.put(svFound.getValue(), svFound);
					}
				}
			} catch (HibernateException he) {
				throw new AllontoException("exception thrown by Hibernate", he);
			}
			valuesToIter.subList(0, Math.min(step, valuesToIter.size())).clear();
		}

		it = valuesToCreate.iterator();
		while (it.hasNext()) {
			String value = (String) it.next();
			createStringValue(value);
		}
	}

	/**
	 * The connector is saved in the current session as soon as it is made.
	 */
	public Connector createConnector() throws AllontoException {

		Connector connector = null;

		try {
			Session sess = HibernateUtil.currentSession();
			connector = new Connector();
			sess.save(connector);
			return connector;

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}

	}

	/**
	 * The switch is saved in the current session as soon as it is made.
	 */
	public ContextSwitch createContextSwitch() throws AllontoException {

		ContextSwitch contextSwitch = null;

		try {
			Session sess = HibernateUtil.currentSession();
			contextSwitch = new ContextSwitch();
			sess.save(contextSwitch);
			return contextSwitch;

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}

	}

	/**
	 * The context is not cached, so getContext finds it later only through the database query.
	 */
	public synchronized Context createContext(String key) throws AllontoException {

		Context context = null;

		try {
			Session sess = HibernateUtil.currentSession();
			context = new Context(key);

			sess.saveOrUpdate(context);
			return context;

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}

	}

	/**
	 * The superclass finds or creates the end context; update attaches it to the current session
	 * and flush writes the session's pending changes at once.
	 */
	public Context getEndContext(Context c, boolean forceCreate) throws AllontoException {
		Context cend = super.getEndContext(c, forceCreate);
		try {
			Session sess = HibernateUtil.currentSession();
			sess.update(cend);
			sess.flush();

			return cend;

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}
	}

	public int getNbResources() throws AllontoException {
		int nbResources = 0;
		try {
			Session sess = HibernateUtil.currentSession();
			// A count query gives one row holding an Integer, which is cast here; a missing row or
			// more than one row raises an AllontoException.
			List list = sess.find("select count(*) from Resource");
			if (list == null || list.size() != 1) {
				throw new AllontoException("problem retrieving resources count");
			}
			Iterator it = list.iterator();
			if (!it.hasNext()) {
				throw new AllontoException("problem retrieving resources count");
			}
			Object nbRes = it.next();
			nbResources = ((Integer) nbRes).intValue();

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}

		return nbResources;
	}

	public int getNbLiterals() throws AllontoException {
		int nbLiterals = 0;

		try {
			Session sess = HibernateUtil.currentSession();
			// Same as getNbResources, counting StringValue rows.
			List list = sess.find("select count(*) from StringValue");
			if (list == null || list.size() != 1) {
				throw new AllontoException("problem retrieving literals count");
			}
			Iterator it = list.iterator();
			if (!it.hasNext()) {
				throw new AllontoException("problem retrieving literals count");
			}
			Object nbRes = it.next();
			nbLiterals = ((Integer) nbRes).intValue();

		} catch (HibernateException he) {
			throw new AllontoException("exception thrown by Hibernate", he);
		}

		return nbLiterals;
	}

	/**
	 * Root classes here are the resources typed owl:Class, outside the standard vocabulary
	 * namespaces, that are the subject of no subClassOf statement.
	 */
	public Set getRootClasses_bak() throws AllontoException {
		String q1 = "SELECT ?x  " + "WHERE (?x, rdf:type, owl:Class) " + "USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ," + "     rdfs FOR <http://www.w3.org/2000/01/rdf-schema#> ," + "     owl FOR <http://www.w3.org/2002/07/owl#>";

		OwlQuery oquery = new OwlQuery();
		oquery.setRDQLQuery(q1);
		oquery.prepareQuery();
		Set results = oquery.getResults();
		Set allClasses = new HashSet();
		Iterator it = results.iterator();
		while (it.hasNext()) {
			Entity[] tuple = (Entity[]) it.next();
			if (tuple[0] instanceof Resource && ((Resource) tuple[0]).getAcc() != null && !((Resource) tuple[0]).getAcc().startsWith("http://www.w3.org/")) {
				allClasses.add(tuple[0]);
			}
		}
		System.out.println("Classes = " + allClasses.size());

		String q2 = "SELECT ?x  " + "WHERE (?x, rdf:type, owl:Class) ," + "     (?x, rdfs:subClassOf, ?y) " + "USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ," + "     owl  FOR <http://www.w3.org/2002/07/owl#> ," + "     rdfs FOR <http://www.w3.org/2000/01/rdf-schema#>";

		oquery = new OwlQuery();
		oquery.setRDQLQuery(q2);
		oquery.prepareQuery();
		results = oquery.getResults();

		Set allSubClasses = new HashSet();
		it = results.iterator();
		while (it.hasNext()) {
			Entity[] tuple = (Entity[]) it.next();
			allSubClasses.add(tuple[0]);
		}
		log.info("subClasses = " + allSubClasses.size());
		// Removing every subclass leaves only classes that have no superclass.
		allClasses.removeAll(allSubClasses);
		log.info("remaining = " + allClasses.size());

		return allClasses;
	}

	/**
	 * Takes every subClassOf pair and keeps the superclasses that are never subclasses; for
	 * example, A subClassOf B and B subClassOf C give classes {B, C}, subclasses {A, B}, and the
	 * root {C}.
	 */
	public Set getRootClasses() throws AllontoException {
		String q1 = "SELECT ?s, ?t  " + "WHERE (?s, rdfs:subClassOf, ?t) " + "USING rdf  FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#> ," + "     rdfs FOR <http://www.w3.org/2000/01/rdf-schema#> ," + "     owl FOR <http://www.w3.org/2002/07/owl#>";

		OwlQuery oquery = new OwlQuery();
		oquery.setRDQLQuery(q1);
		oquery.prepareQuery();
		Set results = oquery.getResults();
		Set allClasses = new HashSet();
		Set allSubClasses = new HashSet();
		Iterator it = results.iterator();
		while (it.hasNext()) {
			Entity[] tuple = (Entity[]) it.next();
			// Subjects and objects whose accession is null or starts with the standard vocabulary
			// namespace prefix are left out of both sets.
			if (tuple[0] instanceof Resource && ((Resource) tuple[0]).getAcc() != null && !((Resource) tuple[0]).getAcc().startsWith("http://www.w3.org/")) {
				allSubClasses.add(tuple[0]);
			}
			if (tuple[1] instanceof Resource && ((Resource) tuple[1]).getAcc() != null && !((Resource) tuple[1]).getAcc().startsWith("http://www.w3.org/")) {
				allClasses.add(tuple[1]);
			}
		}
		System.out.println("Classes = " + allClasses.size());
		log.info("subClasses = " + allSubClasses.size());
		// A class that appears in no subClassOf statement is in neither set, so it is not
		// returned.
		allClasses.removeAll(allSubClasses);
		log.info("remaining = " + allClasses.size());
		return allClasses;
	}
}

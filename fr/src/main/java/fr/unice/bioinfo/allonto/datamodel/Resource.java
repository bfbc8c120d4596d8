package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named node of the graph. Its arcs map each property to a ContextSwitch, which holds the
 * targets asserted (or retracted) under each context. Property-like data lives in the same
 * structures: the inverse is an arc through the inverse property, "transitive" is the resource
 * type given by the factory's transitive property, and "named" is the concrete flag.
 * <br>Reads return null when there is nothing, as ContextSwitch does.
 */
public class Resource extends Entity {

	/**
	 * Every value of a ContextSwitch is a Connector, as the readers write them.
	 */
	public static final boolean FULL_COMPATIBILITY = true;

	/**
	 * getTargets flags, to be combined with '|'.
	 */
	public static final int TRANSITIVE_SEARCH = 1;
	public static final int USE_SUBPROPERTIES = 2;

	protected static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

	private String acc;
	private boolean concrete;
	private Map arcs;
	private Set resourceTypes;

	public Resource() {
		init();
	}

	public Resource(String acc) {
		init();
		this.acc = acc;
	}

	public Resource(Resource type) {
		init();
		addResourceType(type);
	}

	public Resource(String acc, Resource type) {
		this(acc);
		addResourceType(type);
	}

	protected void init() {
		arcs = new HashMap();
		resourceTypes = new HashSet();
		concrete = true;
	}

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public boolean isConcrete() {
		return concrete;
	}

	public void setConcrete(boolean concrete) {
		this.concrete = concrete;
	}

	/**
	 * @return Map<Resource property, ContextSwitch>
	 */
	public Map getArcs() {
		return arcs;
	}

	public void setArcs(Map arcs) {
		this.arcs = arcs;
	}

	public Set getResourceTypes() {
		return resourceTypes;
	}

	public void setResourceTypes(Set resourceTypes) {
		this.resourceTypes = resourceTypes;
	}

	public void addResourceType(Resource type) {
		resourceTypes.add(type);
	}

	/**
	 * The resource types and, transitively, their superclasses; null when there are none.
	 */
	public Set getInheritedResourceTypes() throws AllontoException {
		Set types = new HashSet(resourceTypes);
		for (Iterator it = resourceTypes.iterator(); it.hasNext();) {
			((Resource) it.next()).collectReachableTargets(resourceFactory.getSubClassProperty(), types, TRANSITIVE_SEARCH);
		}
		return types.isEmpty() ? null : types;
	}

	/*
	 * reads
	 */

	public Set getTargets(Resource property) {
		return getTargets(property, Expression.Default());
	}

	public Set getTargets(Resource property, Criterion criterion) {
		ContextSwitch cs = (ContextSwitch) arcs.get(property);
		return cs == null ? null : cs.getTargets(criterion);
	}

	public Set getTargets(Resource property, int searchType) throws AllontoException {
		Set properties = new HashSet();
		properties.add(property);
		return getTargets(properties, searchType);
	}

	public Set getTargets(Set properties) throws AllontoException {
		return getTargets(properties, 0);
	}

	/**
	 * Targets through any of the properties; USE_SUBPROPERTIES adds their subproperties and
	 * TRANSITIVE_SEARCH follows the properties again from every target reached.
	 */
	public Set getTargets(Set properties, int searchType) throws AllontoException {
		Set props = new HashSet(properties);
		if ((searchType & USE_SUBPROPERTIES) != 0) {
			for (Iterator it = properties.iterator(); it.hasNext();) {
				Resource property = (Resource) it.next();
				if (property != null) {
					props.addAll(property.getSubProperties());
				}
			}
		}
		Set targets = new HashSet();
		collectTargets(props, targets, (searchType & TRANSITIVE_SEARCH) != 0);
		return targets.isEmpty() ? null : targets;
	}

	/**
	 * Follows the path: the targets through the first property, then their targets through the
	 * second one, and so on.
	 */
	public Set getTargets(List path) {
		Set current = new HashSet();
		current.add(this);
		for (Iterator it = path.iterator(); it.hasNext() && !current.isEmpty();) {
			Resource property = (Resource) it.next();
			Set next = new HashSet();
			for (Iterator cit = current.iterator(); cit.hasNext();) {
				Object node = cit.next();
				if (node instanceof Resource) {
					Set targets = ((Resource) node).getTargets(property);
					if (targets != null) {
						next.addAll(targets);
					}
				}
			}
			current = next;
		}
		return current.isEmpty() ? null : current;
	}

	/**
	 * One of the targets, or null.
	 */
	public Entity getTarget(Resource property) {
		Set targets = getTargets(property);
		return targets == null ? null : (Entity) targets.iterator().next();
	}

	public Set getReachableTargets(Resource property) throws AllontoException {
		Set targets = new HashSet();
		collectReachableTargets(property, targets, TRANSITIVE_SEARCH);
		return targets.isEmpty() ? null : targets;
	}

	public void collectReachableTargets(Resource property, Set targets, int searchType) throws AllontoException {
		Set properties = new HashSet();
		properties.add(property);
		if ((searchType & USE_SUBPROPERTIES) != 0) {
			properties.addAll(property.getSubProperties());
		}
		collectTargets(properties, targets, (searchType & TRANSITIVE_SEARCH) != 0);
	}

	private void collectTargets(Set properties, Set targets, boolean transitive) throws AllontoException {
		LinkedList toVisit = new LinkedList();
		toVisit.add(this);
		while (!toVisit.isEmpty()) {
			Resource node = (Resource) toVisit.removeFirst();
			for (Iterator it = properties.iterator(); it.hasNext();) {
				Set found = node.getTargets((Resource) it.next());
				if (found == null) {
					continue;
				}
				for (Iterator fit = found.iterator(); fit.hasNext();) {
					Object target = fit.next();
					if (targets.add(target) && transitive && target instanceof Resource) {
						toVisit.add(target);
					}
				}
			}
		}
	}

	/*
	 * writes
	 */

	public void addTarget(Resource property, Entity target) throws AllontoException {
		addTarget(property, target, null);
	}

	/**
	 * Asserts target under the context (the global one when null), and the mirror arc through
	 * the inverse property.
	 */
	public void addTarget(Resource property, Entity target, Context context) throws AllontoException {
		if (context == null) {
			context = (Context) resourceFactory.getGlobalContext();
		}
		getContextSwitch(property).connectTarget(context, target);
		Resource inverse = property.getInverse();
		if (inverse != null && target instanceof Resource) {
			((Resource) target).getContextSwitch(inverse).connectTarget(context, this);
		}
	}

	/**
	 * Records the retraction under the end context of the global context, mirror arc included.
	 */
	public void removeTarget(Resource property, Entity target) throws AllontoException {
		Context context = (Context) resourceFactory.getGlobalContext();
		getContextSwitch(property).deconnectTarget(context, target);
		Resource inverse = property.getInverse();
		if (inverse != null && target instanceof Resource) {
			((Resource) target).getContextSwitch(inverse).deconnectTarget(context, this);
		}
	}

	/**
	 * Makes target the only target through the property.
	 */
	public void setTarget(Resource property, Entity target) throws AllontoException {
		Set targets = getTargets(property);
		if (targets != null) {
			for (Iterator it = targets.iterator(); it.hasNext();) {
				Entity old = (Entity) it.next();
				if (!old.equals(target)) {
					removeTarget(property, old);
				}
			}
		}
		if (targets == null || !targets.contains(target)) {
			addTarget(property, target);
		}
	}

	public void setName(String name) throws AllontoException {
		setTarget(resourceFactory.getNameProperty(), resourceFactory.getStringValue(name, true));
	}

	private ContextSwitch getContextSwitch(Resource property) throws AllontoException {
		ContextSwitch cs = (ContextSwitch) arcs.get(property);
		if (cs == null) {
			cs = resourceFactory.createContextSwitch();
			arcs.put(property, cs);
		}
		return cs;
	}

	/*
	 * property-like data
	 */

	public Resource getInverse() {
		Entity inverse = null;
		try {
			inverse = getTarget(resourceFactory.getInverseProperty());
		} catch (AllontoException e) {
			e.printStackTrace();
		}
		return inverse instanceof Resource ? (Resource) inverse : null;
	}

	public boolean hasInverse() {
		return getInverse() != null;
	}

	/**
	 * A named inverse is kept, an unnamed one is replaced, on both sides.
	 */
	public void setInverse(Resource property) throws AllontoException {
		Resource inverse = getInverse();
		if (property.equals(inverse)) {
			return;
		}
		if (inverse != null) {
			if (inverse.isNamedProperty()) {
				return;
			}
			removeTarget(resourceFactory.getInverseProperty(), inverse);
		}
		Resource otherInverse = property.getInverse();
		if (otherInverse != null && !otherInverse.isNamedProperty()) {
			property.removeTarget(resourceFactory.getInverseProperty(), otherInverse);
		}
		addTarget(resourceFactory.getInverseProperty(), property);
	}

	public boolean isTransitive() throws AllontoException {
		return resourceTypes.contains(resourceFactory.getTransitiveProperty());
	}

	/**
	 * The inverse is kept in sync.
	 */
	public void setTransitive(boolean transitive) throws AllontoException {
		if (isTransitive() == transitive) {
			return;
		}
		if (transitive) {
			addResourceType(resourceFactory.getTransitiveProperty());
		} else {
			resourceTypes.remove(resourceFactory.getTransitiveProperty());
		}
		Resource inverse = getInverse();
		if (inverse != null) {
			inverse.setTransitive(transitive);
		}
	}

	public boolean isNamedProperty() {
		return isConcrete();
	}

	public void setNamedProperty(boolean namedProperty) {
		setConcrete(namedProperty);
	}

	/**
	 * The subproperties, transitively, together with the inverses of the subproperties of the
	 * inverse.
	 */
	public Set getSubProperties() throws AllontoException {
		Set properties = new HashSet();
		collectReachableTargets(resourceFactory.getSuperPropertyProperty(), properties, TRANSITIVE_SEARCH);
		Resource inverse = getInverse();
		if (inverse != null) {
			Set invProperties = new HashSet();
			inverse.collectReachableTargets(resourceFactory.getSuperPropertyProperty(), invProperties, TRANSITIVE_SEARCH);
			for (Iterator it = invProperties.iterator(); it.hasNext();) {
				Resource invProperty = ((Resource) it.next()).getInverse();
				if (invProperty != null) {
					properties.add(invProperty);
				}
			}
		}
		return properties;
	}

	/**
	 * The accession up to the identifier: up to its last '#', else its last ':'.
	 */
	public Namespace getNamespace() {
		int cutIndex = acc.lastIndexOf("#");
		if (cutIndex <= 0) {
			cutIndex = acc.lastIndexOf(":");
		}
		return new Namespace(acc.substring(0, cutIndex + 1), resourceFactory);
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return acc != null && obj instanceof Resource && acc.equals(((Resource) obj).getAcc());
	}

	public int hashCode() {
		return acc == null ? System.identityHashCode(this) : acc.hashCode();
	}

	public String toString() {
		return acc;
	}
}

/*
 * Declares how a store hands out resources, literals, contexts and its well-known properties,
 * creating them on demand when asked. Lookups by key take a forceCreate flag or fall back on the
 * factory-wide one; the tests show that a false flag gives null for an unknown key. initProperties
 * wires inverses among the well-known properties, which is why, in the tests, an arc added through
 * the subproperty property is read back through the superproperty property. Every lookup can fail
 * with AllontoException.
 */
package fr.unice.bioinfo.allonto.datamodel;

import java.util.Collection;
import java.util.Set;

/**
 * Gives the resources, literals, contexts and well-known properties of a store.
 */
public interface ResourceFactory {

	/**
	 * Makes the factory ready for use: the well-known properties are loaded.
	 */
	public void init();

	/**
	 * (Re)loads the well-known properties and wires their inverses.
	 */
	public void initProperties() throws AllontoException;

	/**
	 * The tests call it between runs: afterwards the well-known properties are still found by
	 * their keys, but arcs added before are gone.
	 */
	public void emptyCache();

	public boolean isMemoryCached();

	public void setMemoryCached(boolean memoryCached);

	public boolean isForceCreate();

	/**
	 * The tests set this to true before calling the one-argument getters on keys never seen
	 * before.
	 */
	public void setForceCreate(boolean forceCreate);

	/*
	 * resources and literals
	 */

	public Resource getResource(String key) throws AllontoException;

	public Resource getResource(String key, boolean forceCreate) throws AllontoException;

	public Resource getResource(int id) throws AllontoException;

	public Property getProperty(String key, boolean forceCreate) throws AllontoException;

	public Resource createResource(String key) throws AllontoException;

	public void createResourcesIfNeeded(Set keySet) throws AllontoException;

	public void createResourcesIfNeeded(Set keySet, boolean concrete) throws AllontoException;

	public StringValue getStringValue(String value) throws AllontoException;

	public StringValue getStringValue(String value, boolean forceCreate) throws AllontoException;

	public StringValue createStringValue(String value) throws AllontoException;

	public void createStringValuesIfNeeded(Set valueSet) throws AllontoException;

	/**
	 * With onlyDirectAssoc false, instances of subclasses count: rex, typed Dog, with Dog a
	 * subclass of Animal, is returned for Animal, but nothing is returned when the flag is true.
	 */
	public Set getResourcesOfType(Resource resourceType, boolean onlyDirectAssoc) throws AllontoException;

	public int getNbResources() throws AllontoException;

	public int getNbLiterals() throws AllontoException;

	public Collection getRootClasses() throws AllontoException;

	/*
	 * contexts, context switches and connectors
	 */

	public Context getContext(String key, boolean forceCreate) throws AllontoException;

	public Context createContext(String key) throws AllontoException;

	/**
	 * The context under which retractions of the given context are recorded.
	 */
	public Context getEndContext(Context context, boolean forceCreate) throws AllontoException;

	public Connector createConnector() throws AllontoException;

	public ContextSwitch createContextSwitch() throws AllontoException;

	/*
	 * well-known resources
	 */

	public Resource getGlobalContext() throws AllontoException;

	public Resource getTrueProperty() throws AllontoException;

	public Resource getInverseProperty() throws AllontoException;

	public Resource getSameAsProperty() throws AllontoException;

	public Collection getSameAsProperties() throws AllontoException;

	public Resource getNameProperty() throws AllontoException;

	public Resource getSubClassProperty() throws AllontoException;

	public Resource getSuperClassProperty() throws AllontoException;

	public Resource getSubPropertyProperty() throws AllontoException;

	/**
	 * Mirrors the subproperty property: p2 declared a subproperty of p1 is read back as the
	 * superproperty target {p2} of p1.
	 */
	public Resource getSuperPropertyProperty() throws AllontoException;

	public Resource getTransitiveProperty() throws AllontoException;

	public Resource getTypeProperty() throws AllontoException;

	public Resource getStaticDefProperty() throws AllontoException;
}

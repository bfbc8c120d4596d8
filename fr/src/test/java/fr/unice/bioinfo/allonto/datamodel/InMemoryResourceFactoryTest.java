/*
 * Checks InMemoryResourceFactory on its own, registered with AllontoFactory and initialised before
 * use. It covers the identity of returned objects, separate key spaces for resources and literals,
 * namespaces, types, and arcs stored through the factory's own addTarget and removeTarget.
 */
package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collection;
import java.util.Collections;

import junit.framework.TestCase;

public class InMemoryResourceFactoryTest extends TestCase {

	public void testResourcesLiteralsNamespacesTypesAndRelationships() throws Exception {
		InMemoryResourceFactory rf = new InMemoryResourceFactory();
		AllontoFactory.registerResourceFactory(rf);
		rf.init();

		Resource dog = rf.getResource("Dog", true);
		// The same key gives the same object, whether looked up by key or by id; with creation
		// off, an unknown key gives null.
		assertSame(dog, rf.getResource("Dog", false));
		assertSame(dog, rf.getResource(dog.getId()));
		assertNull(rf.getResource("Cat", false));

		StringValue literal = rf.getStringValue("Rex", true);
		assertSame(literal, rf.getStringValue("Rex", false));
		assertEquals(1, rf.getNbLiterals());
		assertNull("literals and resources do not share keys", rf.getResource("Rex", false));

		Namespace ns = rf.createNamespace("urn:lsid:uniprot.org:uniprot:");
		assertSame(ns, rf.getNamespace("urn:lsid:uniprot.org:uniprot:", false));
		assertSame(ns, rf.getNamespace(ns.getNamespace_id()));
		assertNotSame(rf.getNamespace("other", true), ns);
		// A resource whose key starts with the namespace string gets a namespace with the same
		// hash as the one created.
		assertEquals(ns.hashCode(), rf.getResource("urn:lsid:uniprot.org:uniprot:P1", true).getNamespace().hashCode());

		Resource animal = rf.getResource("Animal", true), rex = rf.getResource("rex", true);
		dog.addTarget(rf.getSubClassProperty(), animal);
		rex.addResourceType(dog);
		assertEquals(Collections.singleton(rex), rf.getResourcesOfType(animal, false));
		assertTrue(rf.getResourcesOfType(animal, true).isEmpty());

		Resource owner = rf.getResource("owner", true), alice = rf.getResource("alice", true);
		Context context = rf.getContext("observed", true);
		rf.addTarget(rex, owner, alice, context);
		Collection targets = rf.getTargets(rex, owner, Expression.Default());
		assertEquals(Collections.singleton(alice), targets);
		rf.removeTarget(rex, owner, alice, context);
		assertTrue(rf.getTargets(rex, owner, Expression.Default()).isEmpty());
		// Under the default criterion the arc is gone after removal, but the unfiltered overload
		// still returns two entries for one add and one remove.
		assertEquals(2, rf.getTargets(rex, owner, (Resource) null).size());
		rf.addTarget(rex, owner, alice, context);
		assertEquals("added again", Collections.singleton(alice), rf.getTargets(rex, owner, Expression.Default()));

		rf.emptyCache();
		assertSame(rf.getSameAsProperty(), rf.getResource(DefaultResourceFactory.SAMEAS_ACC, false));
		// After emptyCache the well-known sameAs property is still found by its key, while earlier
		// arcs are gone.
		assertTrue(rf.getTargets(rf.getResource("rex", true), rf.getResource("owner", true), Expression.Default()).isEmpty());
	}
}

/*
 * Runs the persistent factory against a database and checks that arcs, retractions, literals,
 * counts and types written in one Hibernate session are read back in the next. setUp opens a
 * session and tearDown closes it. Closing it in the middle of a test flushes and commits, and the
 * next factory call opens a fresh session, so objects are read again from the database. Keys carry
 * a nanoTime suffix, so runs on the same database do not see each other's data.
 */
package fr.unice.bioinfo.allonto.persistence;

import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The factory the programs get (META-INF/services), on the test database.
 */
public class PersistentResourceFactoryTest extends TestCase {

	private ResourceFactory rf;
	private String id;

	protected void setUp() throws Exception {
		rf = AllontoFactory.getResourceFactory();
		id = "-" + System.nanoTime();
		HibernateUtil.createDefaultSession();
	}

	protected void tearDown() throws Exception {
		HibernateUtil.closeSession();
	}

	/**
	 * What a session wrote, a new session reads back; a retraction stays one.
	 */
	public void testTargetsAndRetractionsReadBack() throws Exception {
		assertTrue(rf instanceof PersistentResourceFactory);
		Resource a = rf.getResource("a" + id, true), p = rf.getResource("p" + id, true);
		Resource b = rf.getResource("b" + id, true), c = rf.getResource("c" + id, true);
		Resource me = rf.getResource("me" + id, true);
		a.addTarget(p, b);
		a.addTarget(p, c);
		a.addTarget(rf.getNameProperty(), rf.getStringValue("name" + id, true));
		Context mine = rf.getContext("mine" + id, true);
		mine.setAssertedBy(me);
		a.addTarget(p, rf.getResource("d" + id, true), mine);
		a.removeTarget(p, b);
		// Closing commits all that was written, including the retraction of b; the getResource
		// call that follows starts a new session.
		HibernateUtil.closeSession();

		a = rf.getResource("a" + id);
		assertNotSame("a new session reads again", p, rf.getResource("p" + id));
		assertEquals(Collections.singleton(c), a.getTargets(rf.getResource("p" + id)));
		assertEquals(new StringValue("name" + id), a.getTarget(rf.getNameProperty()));
		// Retractions are recorded under the end context of the global context, which is a
		// retracting, non-start context.
		Context end = rf.getEndContext((Context) rf.getGlobalContext(), false);
		assertFalse(end.isStart());
		Criterion byMe = Expression.alwaysTrue();
		byMe.setOriginators(Collections.singleton(rf.getResource("me" + id)));
		assertEquals(Collections.singleton(rf.getResource("d" + id)), a.getTargets(rf.getResource("p" + id), byMe));
	}

	public void testCacheOnAndOff() throws Exception {
		rf.setMemoryCached(true);
		Resource cached = rf.getResource("x" + id, true);
		assertSame(cached, rf.getResource("x" + id));
		rf.setMemoryCached(false);
		// With the memory cache off, the open session still hands back the object it loaded; only
		// a new session gives a different object, equal to it and with the same id.
		assertSame("the session gives the same object", cached, rf.getResource("x" + id));
		HibernateUtil.closeSession();
		Resource read = rf.getResource("x" + id);
		assertNotSame(cached, read);
		assertEquals(cached, read);
		assertEquals(cached.getId(), read.getId());
		// rf is shared across tests, so the memory cache is turned back on.
		rf.setMemoryCached(true);
	}

	public void testBulkCreationTypesAndCounts() throws Exception {
		int resources = rf.getNbResources(), literals = rf.getNbLiterals();
		Set keys = new HashSet();
		for (int i = 0; i < 5003; i++) {
			keys.add("k" + i + id);
		}
		rf.getResource("k7" + id, true);
		rf.createResourcesIfNeeded(keys, false);
		rf.createStringValuesIfNeeded(Collections.singleton("v" + id));
		rf.createStringValuesIfNeeded(Collections.singleton("v" + id));
		HibernateUtil.closeSession();
		// k7 exists before the bulk call, which creates the other 5002 keys; with k7 that makes
		// 5003 new resources, and the literal requested twice adds only one.
		assertEquals(resources + 5003, rf.getNbResources());
		assertEquals(literals + 1, rf.getNbLiterals());
		assertFalse(rf.getResource("k5002" + id).isConcrete());
		// The bulk call with false made its new resources non-concrete, but k7, created earlier,
		// stays concrete.
		assertTrue(rf.getResource("k7" + id).isConcrete());

		Resource animal = rf.getResource("Animal" + id, true), dog = rf.getResource("Dog" + id, true);
		Resource rex = rf.getResource("rex" + id, true);
		dog.addTarget(rf.getSubClassProperty(), animal);
		rex.addResourceType(dog);
		HibernateUtil.closeSession();
		assertEquals(Collections.singleton(rex), rf.getResourcesOfType(rf.getResource("Animal" + id), false));
		assertEquals(Collections.singleton(rex), rf.getResourcesOfType(rf.getResource("Dog" + id), true));
		// With direct association only, rex is found for Dog, its declared type, but not for
		// Animal.
		assertTrue(rf.getResourcesOfType(rf.getResource("Animal" + id), true).isEmpty());
	}
}

/*
 * Exercises the in-memory data model through the factory that AllontoFactory hands out. It covers
 * arcs added under contexts that carry a time, an originator and an assert or retract flag,
 * criteria over those contexts, transitive and subproperty search, inverse mirroring and class
 * hierarchies. Each test builds a small graph with addTarget and reads it back with getTargets; a
 * resource left with no target through a property gives null, not an empty set.
 */
package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The data model in memory, through DefaultResourceFactory as AllontoFactory hands it out.
 */
public class DataModelTest extends TestCase {

	private ResourceFactory rf;

	/**
	 * The factory is a singleton shared by every test; emptying its cache lets keys such as a or p
	 * start fresh, and forcing creation lets the one-argument getResource create them.
	 */
	protected void setUp() throws Exception {
		AllontoFactory.registerResourceFactory(DefaultResourceFactory.getInstance());
		rf = AllontoFactory.getResourceFactory();
		rf.emptyCache();
		rf.setForceCreate(true);
	}

	/**
	 * Gets or creates context acc and sets its time, whether it asserts (true) or retracts
	 * (false), and who asserted it; origin may be null.
	 */
	private Context context(String acc, long time, boolean start, Resource origin) throws AllontoException {
		Context c = rf.getContext(acc, true);
		c.setTime(time);
		c.setStart(start);
		c.setAssertedBy(origin);
		return c;
	}

	private static Set set(Object[] items) {
		return new HashSet(Arrays.asList(items));
	}

	private Criterion by(Resource[] originators) {
		Criterion criterion = Expression.alwaysTrue();
		criterion.setOriginators(Arrays.asList(originators));
		return criterion;
	}

	public void testTargetsUnderContextsOriginatorsAndTimes() throws Exception {
		Resource a = rf.getResource("a"), p = rf.getResource("p");
		Resource b = rf.getResource("b"), c = rf.getResource("c");
		Resource me = rf.getResource("me");
		Resource truth = rf.getTrueProperty();

		a.addTarget(p, b);
		a.addTarget(p, c, context("mine", 1000, true, me));

		// The default view sees only b, because c sits in a context asserted by me and needs me
		// among the originators; adding truth also brings back b, which was added without a
		// context.
		assertEquals(Collections.singleton(b), a.getTargets(p));
		assertEquals(Collections.singleton(c), a.getTargets(p, by(new Resource[] {me})));
		assertEquals(set(new Object[] {b, c}), a.getTargets(p, by(new Resource[] {me, truth})));
		Criterion before = by(new Resource[] {me, truth});
		before.setTime(999);
		// Time 999 is before the context at 1000, so c is not yet asserted and only b remains.
		assertEquals(Collections.singleton(b), a.getTargets(p, before));

		a.removeTarget(p, b);
		// With its only default arc removed, a has no target through p and getTargets gives null,
		// while c stays visible to me.
		assertNull(a.getTargets(p));
		assertEquals(Collections.singleton(c), a.getTargets(p, by(new Resource[] {me, truth})));

		StringValue name = rf.getStringValue("the name", true);
		a.setName("the name");
		assertEquals(name, a.getTarget(rf.getNameProperty()));
		a.setName("another name");
		assertEquals(Collections.singleton(rf.getStringValue("another name")), a.getTargets(rf.getNameProperty()));
	}

	/**
	 * Operations replay in time order, and at equal times the retraction wins.
	 */
	public void testReplayOrder() throws Exception {
		Resource a = rf.getResource("a"), p = rf.getResource("p");
		Resource x = rf.getResource("x"), y = rf.getResource("y");
		Resource truth = rf.getTrueProperty();

		a.addTarget(p, x, context("assert5", 5, true, truth));
		a.addTarget(p, x, context("retract5", 5, false, truth));
		a.addTarget(p, y, context("retract2", 2, false, truth));
		a.addTarget(p, y, context("assert3", 3, true, truth));
		// Replay by time: y is retracted at 2 and asserted at 3, so it stays; x is asserted and
		// retracted at 5, and the retraction wins the tie, so x goes.
		assertEquals(Collections.singleton(y), a.getTargets(p));

		Criterion at4 = Expression.Default();
		at4.setTime(4);
		assertEquals(Collections.singleton(y), a.getTargets(p, at4));
		at4.setTime(2);
		// At time 4 only operations up to 3 count, so y is present; at time 2 only y's retraction
		// has happened, so p has no target.
		assertNull(a.getTargets(p, at4));
	}

	public void testCriteria() throws Exception {
		Resource evidence = rf.getResource("evidence");
		StringValue tas = rf.getStringValue("TAS", true), nas = rf.getStringValue("NAS", true);
		Context withTas = rf.getContext("withTas", true);
		withTas.addTarget(evidence, tas);
		Context withNas = rf.getContext("withNas", true);
		withNas.addTarget(evidence, nas);
		Context bare = context("bare", 7, true, rf.getTrueProperty());
		Context child = rf.getContext("child", true);
		child.addTarget(rf.getSubClassProperty(), withTas);

		Criterion isTas = Expression.eq(evidence, tas);
		assertTrue(isTas.eval(withTas));
		assertFalse(isTas.eval(withNas));
		assertTrue(Expression.isNull(evidence).eval(bare));
		assertFalse(Expression.isNotNull(evidence).eval(bare));
		assertTrue(Expression.isNotNull(evidence).eval(withNas));
		assertTrue(Expression.or(isTas, Expression.eq(evidence, nas)).eval(withNas));
		assertFalse(Expression.and(isTas, Expression.eq(evidence, nas)).eval(withTas));
		assertTrue(Expression.not(isTas).eval(withNas));
		assertFalse(Expression.not(isTas).eval(withTas));

		Criterion inTas = Expression.in(evidence, new Entity[] {tas});
		assertTrue(inTas.eval(withTas));
		// in looks through super contexts: child has no evidence of its own, but its super context
		// withTas has TAS.
		assertTrue("a super context matches", inTas.eval(child));
		assertFalse(inTas.eval(withNas));
		assertTrue("the global context matches any value", inTas.eval((Context) rf.getGlobalContext()));

		Resource me = rf.getResource("me");
		Context mine = context("mineTas", 1, true, me);
		mine.addTarget(evidence, tas);
		assertFalse("other originators are left out", isTas.eval(mine));
		Criterion future = Expression.eq(evidence, tas);
		// A criterion time of -1 comes before withTas, so withTas fails even though it holds TAS.
		future.setTime(-1);
		assertFalse("later contexts are left out", future.eval(withTas));

		Resource a = rf.getResource("a"), p = rf.getResource("p");
		Resource b = rf.getResource("b"), c = rf.getResource("c");
		a.addTarget(p, b, withTas);
		a.addTarget(p, c, withNas);
		assertEquals(Collections.singleton(b), a.getTargets(p, Expression.eq(evidence, tas)));
		assertEquals(set(new Object[] {b, c}), a.getTargets(p));
	}

	public void testTransitiveSearchAndSubProperties() throws Exception {
		Resource p1 = rf.getResource("p1"), p2 = rf.getResource("p2");
		Resource o1 = rf.getResource("o1"), o2 = rf.getResource("o2");
		Resource o3 = rf.getResource("o3"), o4 = rf.getResource("o4");
		p2.addTarget(rf.getSubPropertyProperty(), p1);
		o1.addTarget(p1, o2);
		o1.addTarget(p2, o3);
		o3.addTarget(p2, o4);
		o4.addTarget(p2, o1);

		assertEquals(Collections.singleton(p2), p1.getTargets(rf.getSuperPropertyProperty()));
		assertEquals(Collections.singleton(p2), p1.getSubProperties());
		assertEquals(set(new Object[] {o2, o3}), o1.getTargets(p1, Resource.USE_SUBPROPERTIES));
		// Following p2 from o1 reaches o3, then o4, then o1 again; the walk stops at the already
		// seen o1, which is itself part of the result.
		assertEquals("the cycle ends the search", set(new Object[] {o3, o4, o1}),
			o1.getTargets(p2, Resource.TRANSITIVE_SEARCH));
		assertEquals(set(new Object[] {o1, o2, o3, o4}),
			o1.getTargets(p1, Resource.USE_SUBPROPERTIES | Resource.TRANSITIVE_SEARCH));
		// A list of properties is a path: o1 to o3 by p2, then o3 to o4 by p2, so only the end
		// point o4 is returned.
		assertEquals(Collections.singleton(o4), o1.getTargets(Arrays.asList(new Resource[] {p2, p2})));

		o1.removeTarget(p2, o3);
		assertEquals(Collections.singleton(o2), o1.getTargets(p1, Resource.USE_SUBPROPERTIES | Resource.TRANSITIVE_SEARCH));
	}

	public void testInverseMirroring() throws Exception {
		Resource p = rf.getResource("p"), q = rf.getResource("q");
		Resource a = rf.getResource("a"), b = rf.getResource("b");
		p.setInverse(q);
		assertEquals(q, p.getInverse());
		assertEquals(p, q.getInverse());

		a.addTarget(p, b);
		// Each arc through p is mirrored as an arc through q from b back to a, and removing the
		// arc removes the mirror too.
		assertEquals(Collections.singleton(a), b.getTargets(q));
		a.addTarget(p, rf.getStringValue("literal", true));
		a.removeTarget(p, b);
		assertNull(b.getTargets(q));

		Resource generated = rf.getResource("rINT"), r = rf.getResource("r"), named = rf.getResource("rInverse");
		generated.setNamedProperty(false);
		r.setInverse(generated);
		r.setInverse(named);
		// rINT is marked unnamed, so a named inverse replaces it; once a named inverse is set, a
		// later unnamed one is ignored.
		assertEquals("an unnamed inverse is replaced", named, r.getInverse());
		r.setInverse(generated);
		assertEquals("a named inverse is kept", named, r.getInverse());

		r.setTransitive(true);
		assertTrue(named.isTransitive());
		// Marking r transitive carries over to its inverse, both as a flag and as a resource type.
		assertTrue(named.getResourceTypes().contains(rf.getTransitiveProperty()));
	}

	/**
	 * A context that no one asserts (assertedBy null) still keys arcs and compares; a group equals
	 * only a group of the same resources.
	 */
	public void testEqualities() throws Exception {
		Resource a = rf.getResource("a"), p = rf.getResource("p"), b = rf.getResource("b");
		Context nobody = context("nobody", 0, true, null);
		a.addTarget(p, b, nobody);
		assertFalse(nobody.equals(context("somebody", 0, true, a)));
		assertFalse(new ResourcesGroup(Arrays.asList(new Resource[] {a, b})).equals(new ResourcesGroup(a)));
	}

	public void testResourcesOfTypeAndInheritedTypes() throws Exception {
		Resource animal = rf.getResource("Animal"), dog = rf.getResource("Dog"), rex = rf.getResource("rex");
		dog.addTarget(rf.getSubClassProperty(), animal);
		rex.addResourceType(dog);

		assertEquals(Collections.singleton(rex), rf.getResourcesOfType(animal, false));
		assertTrue(rf.getResourcesOfType(animal, true).isEmpty());
		assertEquals(set(new Object[] {dog, animal}), rex.getInheritedResourceTypes());
		// Dog has a superclass and Animal has none, so Animal is the only root class.
		assertEquals(Collections.singleton(animal), rf.getRootClasses());
	}
}

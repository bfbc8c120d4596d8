/*
 * JUnit tests for how subclass links between resources survive being saved through Hibernate and
 * read back, including links that belong to a context. Before each test, setUp creates classA,
 * classB and classC with a per-run suffix, links B and C to A by the subClass property, and
 * flushes them in one session. Each test then looks those resources up by the same suffixed names
 * through the shared static factory, may change and flush the links, reloads, and asserts on
 * getTargets. The tests only work after setUp has run, since they depend on the resources it
 * creates.
 */
package unit.src;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

public class Datamodel5thTestP extends TestCase {

	/**
	 * One factory is shared by every test instance; setUp turns on force-create on it each time
	 * before any resource is requested.
	 */
	private static ResourceFactory resourceFactory = AllontoFactory
			.getResourceFactory();

	/**
	 * The suffix is "-" plus the current milliseconds, so for 1700000000000 the names become
	 * "classA-1700000000000" and so on; setUp recomputes it so each run uses names that no earlier
	 * run has stored.
	 */
	private String uniqueId = new StringBuffer().append("-").append(
			Long.toString(System.currentTimeMillis())).toString();

	protected Resource nameProperty;

	protected Resource evidenceProperty;

	protected Resource subProperty;

	protected Resource superProperty;

	protected Resource subClass;

	protected Resource superClass;

	public static void main(String[] args) throws HibernateException {
		// Loads the class once through classForName, caches it in testClass, and hands it to the
		// text runner.
		TestRunner
				.run(testClass == null ? (testClass = classForName("unit.src.Datamodel5thTestP")): testClass);
	}

	protected void setUp() throws AllontoException, HibernateException {
		uniqueId = new StringBuffer().append("-").append(
				Long.toString(System.currentTimeMillis())).toString();

		// A session must exist before the factory calls below, which may read or create stored
		// resources.
		HibernateUtil.createDefaultSession();

		resourceFactory.setForceCreate(true);

			nameProperty = resourceFactory.getNameProperty();
			// If no name property is found, one is created under the id "NAME" and then given the
			// name "name".
			if (nameProperty == null)
				nameProperty = resourceFactory.createResource("NAME");
			nameProperty.setName("name");

			subProperty = resourceFactory.getSubPropertyProperty();
			superProperty = resourceFactory.getSuperPropertyProperty();
			subClass = resourceFactory.getSubClassProperty();
			superClass = resourceFactory.getSuperClassProperty();

		evidenceProperty = resourceFactory.getResource("EVIDENCE");

		Resource classA = resourceFactory.createResource(new StringBuffer()
				.append("classA").append(uniqueId).toString());
		Resource classB = resourceFactory.createResource(new StringBuffer()
				.append("classB").append(uniqueId).toString());
		Resource classC = resourceFactory.createResource(new StringBuffer()
				.append("classC").append(uniqueId).toString());

		// A subClass link from B to A makes A the single superclass of B; C gets the same link,
		// which testOriginalHierarchy checks.
		classB.addTarget(subClass, classA);
		classC.addTarget(subClass, classA);

		Session sess = HibernateUtil.currentSession();

			sess.update(classA);
			sess.update(classB);
			sess.update(classC);
			// Flushing writes the new resources and links before the session is closed, so the
			// tests that look them up later find them stored.
			sess.flush();

		HibernateUtil.closeSession();

	}

	/***************************************************************************
	 * Method saveObject.
	 * 
	 * @param object
	 * @return the generated identifier
	 * @throws HibernateException
	 */
	public Integer saveObject(Object object) throws HibernateException {
		// Returns the identifier that save generates, cast to Integer; it neither flushes nor
		// closes the session, so the caller must do both.
		Session sess = HibernateUtil.currentSession();

			return (Integer) sess.save(object);
	}

	/***************************************************************************
	 * Saving an already existing class keeps its superclass.
	 * 
	 * @throws AllontoException
	 */
	public void testAddExistingClass() throws AllontoException,
			HibernateException {
		// Calls createResource with the same name setUp already used for classB; the test then
		// expects saving it to leave B's superclass link to A unchanged.
		Resource classB = resourceFactory.createResource(new StringBuffer()
				.append("classB").append(uniqueId).toString());

		Session sess = HibernateUtil.currentSession();

			sess = HibernateUtil.currentSession();
			sess.saveOrUpdate(classB);
			sess.flush();
		HibernateUtil.closeSession();

		classB = resourceFactory.getResource(new StringBuffer().append("classB")
				.append(uniqueId).toString());

		// After reloading by name, B must still have exactly one superclass, and it must be the
		// resource stored as classA.
		Set superclassesOfB = classB.getTargets(subClass);
		assertEquals(1, superclassesOfB.size());
		assertEquals(resourceFactory.getResource(new StringBuffer().append(
				"classA").append(uniqueId).toString()), superclassesOfB
				.iterator().next());

	}

	/**
	 * Caches the Context class once it is loaded, in the same way testClass is cached for main.
	 */
	static Class contextClass;

	public void testContextEquality() throws HibernateException,
			AllontoException {
		Context c = new Context(new StringBuffer().append("Context").append(
				uniqueId).toString());

		HibernateUtil.createDefaultSession();

		Session sess = HibernateUtil.currentSession();

			// The identifier generated here is what the read in the fresh session below uses to
			// find the same row.
			Integer generatedId = (Integer) sess.save(c);
		HibernateUtil.closeSession();

		HibernateUtil.createDefaultSession();
		sess = HibernateUtil.currentSession();
			Context context_read = (Context) sess.get((contextClass == null
					? (contextClass = classForName("fr.unice.bioinfo.allonto.datamodel.Context"))
					: contextClass), generatedId);
		// The context read back must equal the one that was saved.
		assertEquals(c, context_read);

		Context c2 = new Context();
		// The test also expects a no-argument Context to equal both the named one and the one read
		// back.
		assertEquals(c2, c);
		assertEquals(c2, context_read);

	}

	public void testOriginalHierarchy() throws HibernateException,
			AllontoException {
		Resource classA = resourceFactory.getResource(new StringBuffer().append(
				"classA").append(uniqueId).toString());
		Resource classB = resourceFactory.getResource(new StringBuffer().append(
				"classB").append(uniqueId).toString());
		Resource classC = resourceFactory.getResource(new StringBuffer().append(
				"classC").append(uniqueId).toString());

		// Checks the links exactly as setUp stored them: each of B and C has only A as its
		// superclass.
		Set superclassesOfB = classB.getTargets(subClass);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classA, superclassesOfB.iterator().next());
		classB = resourceFactory.getResource(new StringBuffer().append("classB")
				.append(uniqueId).toString());

		Set superclassesOfC = classC.getTargets(subClass);
		assertEquals(1, superclassesOfC.size());
		assertEquals(classA, superclassesOfC.iterator().next());
	}

	public void testGlobalChangesInHierarchy() throws HibernateException,
			AllontoException {
		Resource classA = resourceFactory.getResource(new StringBuffer().append(
				"classA").append(uniqueId).toString());
		Resource classB = resourceFactory.getResource(new StringBuffer().append(
				"classB").append(uniqueId).toString());
		Resource classC = resourceFactory.getResource(new StringBuffer().append(
				"classC").append(uniqueId).toString());

		// Removing A and adding C without a context changes the hierarchy for every query, so a
		// plain getTargets later returns only C.
		classB.removeTarget(subClass, classA);
		classB.addTarget(subClass, classC);

		Session sess = HibernateUtil.currentSession();

			sess.update(classA);
			sess.update(classB);
			sess.update(classC);
			sess.flush();

		HibernateUtil.closeSession();

		classB = resourceFactory.getResource(new StringBuffer().append("classB")
				.append(uniqueId).toString());
		classC = resourceFactory.getResource(new StringBuffer().append("classC")
				.append(uniqueId).toString());

		Set superclassesOfB = classB.getTargets(subClass);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classC, superclassesOfB.iterator().next());

	}

	public void testLocalChangesInHierarchy() throws HibernateException,
			AllontoException {
		Resource classA = resourceFactory.getResource(new StringBuffer().append(
				"classA").append(uniqueId).toString());
		Resource classB = resourceFactory.getResource(new StringBuffer().append(
				"classB").append(uniqueId).toString());
		Resource classC = resourceFactory.getResource(new StringBuffer().append(
				"classC").append(uniqueId).toString());

		Resource me = resourceFactory.createResource("me");
		long now = System.currentTimeMillis();
		// c1 is marked with setStart(false) but is never attached to a link here; only c2 is
		// attached, to the B-to-C link.
		Context c1 = new Context("localcontext");
		c1.setAssertedBy(me);
		c1.setTime(now);
		c1.setStart(false);

		Context c2 = new Context("localcontext");
		c2.setAssertedBy(me);
		c2.setTime(now);

		classB.addTarget(subClass, classC, c2);
		Session sess = HibernateUtil.currentSession();
			sess.update(classA);
			sess.update(classB);
			sess.update(classC);
			sess.saveOrUpdate(c1);
			sess.saveOrUpdate(c2);
			sess.flush();
		HibernateUtil.closeSession();

		sess = HibernateUtil.currentSession();
		classB = resourceFactory.getResource(new StringBuffer().append("classB")
				.append(uniqueId).toString());
		classC = resourceFactory.getResource(new StringBuffer().append("classC")
				.append(uniqueId).toString());

		// A plain getTargets ignores the B-to-C link that has a context, so B still shows only A.
		Set superclassesOfB = classB.getTargets(subClass);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classA, superclassesOfB.iterator().next());

		Set originators = new HashSet();
		originators.add(me);
		Criterion criterion = Expression.alwaysTrue();
		criterion.setOriginators(originators);
		// Filtering by the originator "me" returns only the link asserted in c2, which is C.
		superclassesOfB = classB.getTargets(subClass, criterion);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classC, superclassesOfB.iterator().next());

		// et si on ajoute true...
		originators.add(resourceFactory.getTrueProperty());
		criterion = Expression.alwaysTrue();
		criterion.setOriginators(originators);
		// Adding the true property to the originators also brings in the link that has no context,
		// so both A and C are returned.
		superclassesOfB = classB.getTargets(subClass, criterion);
		assertEquals(2, superclassesOfB.size());
		assertTrue(superclassesOfB.contains(classA));
		assertTrue(superclassesOfB.contains(classC));

	}

	public void testLocalChangesInHierarchy2() throws HibernateException,
			AllontoException {
		Resource classA = resourceFactory.getResource(new StringBuffer().append(
				"classA").append(uniqueId).toString());
		Resource classB = resourceFactory.getResource(new StringBuffer().append(
				"classB").append(uniqueId).toString());
		Resource classC = resourceFactory.getResource(new StringBuffer().append(
				"classC").append(uniqueId).toString());

		Resource me = resourceFactory.createResource("me");
		long now = System.currentTimeMillis();
		Context c1 = new Context("localcontext");
		c1.setAssertedBy(me);
		c1.setTime(now);
		c1.setStart(false);

		// This time c1, with setStart(false), is attached to the existing B-to-A link, and c2 is
		// attached to a new B-to-C link.
		classB.addTarget(subClass, classA, c1);

		Context c2 = new Context("localcontext");
		c2.setAssertedBy(me);
		c2.setTime(now);

		classB.addTarget(subClass, classC, c2);
		Session sess = HibernateUtil.currentSession();
			sess.update(classA);
			sess.update(classB);
			sess.update(classC);
			sess.saveOrUpdate(c1);
			sess.saveOrUpdate(c2);
			sess.flush();
		HibernateUtil.closeSession();

		sess = HibernateUtil.currentSession();
		classB = resourceFactory.getResource(new StringBuffer().append("classB")
				.append(uniqueId).toString());
		classC = resourceFactory.getResource(new StringBuffer().append("classC")
				.append(uniqueId).toString());

		// As in the previous test, a plain query still sees only A, since neither link with a
		// context is counted.
		Set superclassesOfB = classB.getTargets(subClass);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classA, superclassesOfB.iterator().next());

		Set originators = new HashSet();
		originators.add(me);
		Criterion criterion = Expression.alwaysTrue();
		criterion.setOriginators(originators);
		superclassesOfB = classB.getTargets(subClass, criterion);
		assertEquals(1, superclassesOfB.size());
		assertEquals(classC, superclassesOfB.iterator().next());

		// et si on ajoute true...
		originators.add(resourceFactory.getTrueProperty());
		criterion = Expression.alwaysTrue();
		criterion.setOriginators(originators);
		// With "me" and the true property both as originators, the test expects only C; the B-to-A
		// link asserted by "me" in c1, with setStart(false), keeps A out of the result.
		superclassesOfB = classB.getTargets(subClass, criterion);
		assertEquals(1, superclassesOfB.size());
		assertTrue(superclassesOfB.contains(classC));

		
		
		System.out.println("int="+Integer.MAX_VALUE);
		System.out.println("long="+Long.MAX_VALUE);
		System.out.println("date="+System.currentTimeMillis());
		// The 1000L forces long arithmetic: 2147483647 × 1000 = 2147483647000 ms, which would
		// overflow if both operands were int.
		long l=Integer.MAX_VALUE*1000L;
		Date t=new Date(l);
		// Prints that millisecond count as a date in the default locale's format.
		System.out.println("maxdate="+DateFormat.getInstance().format(t));
	}

	/**
	 * Holds this test class once main has loaded it, so classForName runs only on the first call.
	 */
	static Class testClass;

	/**
	 * @param className fully qualified name of the class to load
	 * @return the loaded class
	 */
	static Class classForName(String className) {
		try {
			// Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so the
			// caching expressions that call this do not have to declare or catch a checked
			// exception.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}

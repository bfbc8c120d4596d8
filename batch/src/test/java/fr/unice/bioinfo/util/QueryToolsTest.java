/*
 * Exercises the query tools on university0.owl. RDQLQuery, ContextualQuery and GraphQuery run
 * through their main with standard input. The two root class lookups of PersistentResourceFactory
 * and OwlQuery are called directly. CopyOfOwlQuery, Copy_2_of_OwlQuery and OwlQueryComplete are
 * reached by reflection through the same method names. setUp imports the file once per JVM,
 * guarded by a static flag. The output of a main is compared as a sorted list of lines with the
 * timing text removed, so neither the order of the rows nor the run time matters.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.batch.ImportOwlModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The query tools on university0.owl imported by ImportOwlModel.
 */
public class QueryToolsTest extends TestCase {

	private static final String UB = "http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#";
	private static final String D0 = "http://www.Department0.University0.edu";
	/**
	 * Appended after each RDQL query to bind the rdf and ub prefixes the queries use.
	 */
	private static final String USING = " USING rdf FOR <http://www.w3.org/1999/02/22-rdf-syntax-ns#>, ub FOR <" + UB + ">\n";
	/**
	 * Static because JUnit creates a new instance for each test method; only the first setUp runs
	 * the import.
	 */
	private static boolean imported = false;

	/**
	 * The stderr of the last run; it is set in the finally block, so it can be read even after
	 * main has thrown.
	 */
	private String err;

	protected void setUp() throws Exception {
		if (!imported) {
			HibernateUtil.createDefaultSession();
			new ImportOwlModel().parse(getClass().getResource("/university0.owl").toString(), false);
			HibernateUtil.closeSession();
			imported = true;
		}
	}

	/** The lines a main() prints for the given standard input, sorted; its stderr goes to err. */
	private List run(Class program, String input) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out, error = System.err;
		// o collects stdout and e collects stderr, both decoded as UTF-8 like the streams that
		// wrap them.
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
		System.setOut(new PrintStream(o, true, "UTF-8"));
		System.setErr(new PrintStream(e, true, "UTF-8"));
		try {
			// An exception from main reaches the caller wrapped in InvocationTargetException, and
			// testRDQLQuery catches it as a plain Exception.
			program.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(error);
			err = e.toString("UTF-8");
		}
		// " in N ms" is stripped so that lines compare equal across runs; the ArrayList copy can
		// be sorted, and reached can remove from it.
		List lines = new ArrayList(Arrays.asList(o.toString("UTF-8").replaceAll(" in \\d+ ms", "").split("\n")));
		Collections.sort(lines);
		return lines;
	}

	/**
	 * Sorts the expected lines the same way run sorts the actual ones.
	 */
	private static List lines(String[] lines) {
		List list = new ArrayList(Arrays.asList(lines));
		Collections.sort(list);
		return list;
	}

	public void testRDQLQuery() throws Exception {
		// Every result row ends with " | " after each value, and a header line counts the rows.
		assertEquals(lines(new String[] {"#### 4 results found", D0 + "/GraduateStudent0 | ", D0 + "/UndergraduateStudent0 | ",
			D0 + "/UndergraduateStudent1 | ", "http://www.Department1.University0.edu/GraduateStudent1 | "}),
			run(RDQLQuery.class, "# students\nSELECT ?x WHERE (?x, rdf:type, ub:Student)\n" + USING));

		// two type triples joined through a property
		assertEquals(lines(new String[] {"#### 3 results found", D0 + "/GraduateStudent0 | " + D0 + "/FullProfessor0 | ",
			D0 + "/UndergraduateStudent0 | " + D0 + "/AssociateProfessor0 | ",
			"http://www.Department1.University0.edu/GraduateStudent1 | " + D0 + "/AssistantProfessor0 | "}),
			run(RDQLQuery.class, "SELECT ?x, ?y WHERE (?x, rdf:type, ub:Student), (?y, rdf:type, ub:Faculty), (?x, ub:advisor, ?y)" + USING));

		// A quoted literal in the object slot matches the stored name value.
		assertEquals(lines(new String[] {"#### 1 results found", D0 + "/FullProfessor0 | "}),
			run(RDQLQuery.class, "SELECT ?x WHERE (?x, ub:name, 'FullProfessor0')" + USING));

		try {
			// With empty input, main writes its message to stderr and throws; the message is
			// checked through err.
			run(RDQLQuery.class, "");
			fail("an empty query is run");
		} catch (Exception e) {
			assertTrue(err.startsWith("RDQLQuery: an input stream must be specified"));
		}
	}

	public void testContextualQuery() throws Exception {
		// The fourth element of QUERY is a context, so only the takesCourse statements made in
		// Enrolment0 match.
		assertEquals(lines(new String[] {"#### 1 results found", D0 + "/UndergraduateStudent1 | " + D0 + "/GraduateCourse0 | "}),
			run(ContextualQuery.class, "VAR=x\nVAR=c\nQUERY=(?x, " + UB + "takesCourse, ?c, " + D0 + "/Enrolment0)\n"));

		// a literal variable gets its value
		assertEquals(lines(new String[] {"#### 2 results found", D0 + "/FullProfessor0 | 555-0100 | ", D0 + "/AssociateProfessor0 | 555-0101 | "}),
			run(ContextualQuery.class, "# telephones\nVAR=x\nVAR=t\nQUERY=(?x, " + UB + "telephone, ?t)\n"));

		// Runs in its own JVM with the same classpath, so that its exit status can be checked: a
		// QUERY with two elements must end it with status 1 and this message on stderr.
		Process p = new ProcessBuilder(new String[] {System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty("java.class.path"), ContextualQuery.class.getName()}).start();
		p.getOutputStream().write(("QUERY=(?x, " + UB + "name)\n").getBytes("UTF-8"));
		p.getOutputStream().close();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		// stderr is read to its end before waitFor, so the child does not block on a full pipe.
		for (int c; (c = p.getErrorStream().read()) != -1;) {
			e.write(c);
		}
		assertEquals(1, p.waitFor());
		assertTrue(e.toString("UTF-8").indexOf("a query must be composed of 3 or four elements") >= 0);
	}

	/** The accessions or values GraphQuery reached, sorted. */
	private List reached(String input) throws Exception {
		List lines = run(GraphQuery.class, input);
		// The summary line starting with "reached=[" sorts after the http accessions, so it is the
		// last line; it is checked and removed, leaving only the reached items.
		assertTrue(((String) lines.remove(lines.size() - 1)).startsWith("reached=["));
		return lines;
	}

	public void testGraphQuery() throws Exception {
		// the teacherOf targets of the advisor and of the advisor's sameAs
		assertEquals(lines(new String[] {D0 + "/Course1", D0 + "/Course2"}),
			reached("START=http://www.Department1.University0.edu/GraduateStudent1\nPATH=[" + UB + "advisor, " + UB + "teacherOf]\n"));

		// backwards through member, the inverse of memberOf, and through the inverse of its subproperty worksFor
		assertEquals(lines(new String[] {D0 + "/AssistantProfessor0", D0 + "/AssociateProfessor0", D0 + "/FullProfessor0",
			D0 + "/GraduateStudent0", D0 + "/UndergraduateStudent0", D0 + "/UndergraduateStudent1"}),
			reached("END=" + D0 + "\nPATH=[" + UB + "memberOf]\n"));
	}

	public void testRootClasses() throws Exception {
		HibernateUtil.createDefaultSession();
		// The root class lookups are declared on PersistentResourceFactory, hence the cast.
		PersistentResourceFactory rf = (PersistentResourceFactory) AllontoFactory.getResourceFactory();
		Set roots = new HashSet();
		String[] names = {"Organization", "Person", "Course", "Publication"};
		for (int i = 0; i < names.length; i++) {
			roots.add(rf.getResource(UB + names[i]));
		}
		// Both lookups must give exactly the four classes of the ontology's namespace; roots from
		// other namespaces are ignored, except that none may be in the namespaces of the RDF and
		// OWL vocabularies.
		Set[] found = {rf.getRootClasses(), rf.getRootClasses_bak()};
		for (int i = 0; i < found.length; i++) {
			Set mine = new HashSet();
			for (Iterator it = found[i].iterator(); it.hasNext();) {
				String acc = ((Resource) it.next()).getAcc();
				assertFalse(acc, acc.startsWith("http://www.w3.org/"));
				if (acc.startsWith(UB)) {
					mine.add(rf.getResource(acc));
				}
			}
			assertEquals(roots, mine);
		}
	}

	/**
	 * Each triple is subject, property, object and a fourth element passed as null. prepareQuery
	 * runs after all triples and the result variable are set, and getResultsAcc gives arrays whose
	 * first element is the accession bound to var.
	 */
	private Set query(String[][] triples, String var) throws Exception {
		HibernateUtil.createDefaultSession();
		OwlQuery q = new OwlQuery();
		for (int i = 0; i < triples.length; i++) {
			q.addQuery(triples[i]);
		}
		q.setResultVars(Collections.singletonList(var));
		q.prepareQuery();
		Set accs = new HashSet();
		for (Iterator it = q.getResultsAcc().iterator(); it.hasNext();) {
			accs.add(((String[]) it.next())[0]);
		}
		// accs is a set, so the equal sizes show that the count and both result views have one
		// entry per distinct accession, with no duplicate rows.
		assertEquals(accs.size(), q.getResultCount());
		assertEquals(accs.size(), q.getResults().size());
		return accs;
	}

	public void testTransitivePropertyFromAConstant() throws Exception {
		String sub = UB + "subOrganizationOf";
		// From a constant subject, the transitive property gives both the direct target and the
		// organization reached through it.
		assertEquals(new HashSet(Arrays.asList(new String[] {D0, "http://www.University0.edu"})),
			query(new String[][] {{D0 + "/ResearchGroup0", sub, "?o", null}}, "o"));
		// backwards through the generated inverse, which is transitive too
		assertEquals(new HashSet(Arrays.asList(new String[] {D0, D0 + "/ResearchGroup0", "http://www.Department1.University0.edu"})),
			query(new String[][] {{"?o", sub, "http://www.University0.edu", null}}, "o"));
		assertEquals("no target", Collections.EMPTY_SET, query(new String[][] {{"http://www.University0.edu", sub, "?o", null}}, "o"));
		assertEquals("no inverse", Collections.EMPTY_SET, query(new String[][] {{"?o", UB + "researchInterest", D0, null}}, "o"));
	}

	public void testUnknownConstantMatchesNothing() throws Exception {
		// the only triple of ?y names a property that is not in the store
		assertEquals(Collections.EMPTY_SET, query(new String[][] {{"?x", TYPE, UB + "Student", null}, {"?x", UB + "noSuchProperty", "?y", null}}, "y"));
		// An object constant that is not in the store empties the result, even though students
		// exist.
		assertEquals(Collections.EMPTY_SET, query(new String[][] {{"?x", TYPE, UB + "Student", null}, {"?x", UB + "advisor", D0 + "/NoSuchProfessor", null}}, "x"));
	}

	public void testConstantSubject() throws Exception {
		// A constant subject works with an ordinary property.
		assertEquals(Collections.singleton("FullProfessor0"), query(new String[][] {{D0 + "/FullProfessor0", UB + "name", "?n", null}}, "n"));
		try {
			// Thrown directly, not wrapped, because OwlQuery is called without reflection; the
			// type triple with a constant subject must fail.
			query(new String[][] {{D0 + "/GraduateStudent0", TYPE, UB + "Student", null}}, "x");
			fail("a type triple with a constant subject is run");
		} catch (fr.unice.bioinfo.allonto.datamodel.AllontoException e) {
		}
	}

	/**
	 * A compile-time constant, so it can be used by the methods above even though it is declared
	 * here.
	 */
	private static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	/** The accessions an older copy of OwlQuery finds for var (triples: property, subject, target); its count agrees. */
	private Set copyQuery(Class copy, String[][] triples, String var) throws Exception {
		HibernateUtil.createDefaultSession();
		Object q = copy.newInstance();
		for (int i = 0; i < triples.length; i++) {
			// Looked up by name and parameter types; anything these calls throw arrives wrapped in
			// InvocationTargetException, which copyQueryFails unwraps.
			copy.getMethod("addQuery", new Class[] {String[].class}).invoke(q, new Object[] {triples[i]});
		}
		copy.getMethod("setResultVars", new Class[] {List.class}).invoke(q, new Object[] {Collections.singletonList(var)});
		copy.getMethod("prepareQuery", new Class[0]).invoke(q, new Object[0]);
		Set accs = new HashSet();
		for (Iterator it = ((Set) copy.getMethod("getResults", new Class[0]).invoke(q, new Object[0])).iterator(); it.hasNext();) {
			// getResults yields Object arrays holding Resource objects, so the accession is read
			// from the first element.
			accs.add(((Resource) ((Object[]) it.next())[0]).getAcc());
		}
		// invoke returns the count boxed, hence the comparison with an Integer.
		assertEquals(new Integer(accs.size()), copy.getMethod("getResultCount", new Class[0]).invoke(q, new Object[0]));
		return accs;
	}

	/** Runs copyQuery, which must fail with an AllontoException. */
	private void copyQueryFails(Class copy, String[][] triples, String var) throws Exception {
		try {
			copyQuery(copy, triples, var);
			fail("no error");
		} catch (java.lang.reflect.InvocationTargetException e) {
			assertTrue(e.getCause() instanceof fr.unice.bioinfo.allonto.datamodel.AllontoException);
		}
	}

	private static Set accs(String[] accs) {
		return new HashSet(Arrays.asList(accs));
	}

	public void testCopyOfOwlQuery() throws Exception {
		Class c = CopyOfOwlQuery.class;
		// The triples here put the property first, then subject and object; the result must be the
		// same four students that RDQLQuery finds.
		assertEquals(4, copyQuery(c, new String[][] {{TYPE, "?x", UB + "Student"}}, "x").size());
		assertEquals(accs(new String[] {D0 + "/GraduateStudent0", D0 + "/UndergraduateStudent0", "http://www.Department1.University0.edu/GraduateStudent1"}),
			copyQuery(c, new String[][] {{UB + "advisor", "?x", "?y"}}, "x"));
		// the students of a course FullProfessor0 teaches
		assertEquals(accs(new String[] {D0 + "/GraduateStudent0", D0 + "/UndergraduateStudent1"}),
			copyQuery(c, new String[][] {{UB + "takesCourse", "?x", "?c"}, {UB + "teacherOf", D0 + "/FullProfessor0", "?c"}}, "x"));
		// Two triples on the same ?x intersect, leaving the advisees who are also graduate
		// students.
		assertEquals(accs(new String[] {D0 + "/GraduateStudent0", "http://www.Department1.University0.edu/GraduateStudent1"}),
			copyQuery(c, new String[][] {{UB + "advisor", "?x", "?y"}, {TYPE, "?x", UB + "GraduateStudent"}}, "x"));
		// An object constant missing from the store gives an empty set, not an error.
		assertEquals(Collections.EMPTY_SET, copyQuery(c, new String[][] {{UB + "advisor", "?x", D0 + "/Nobody"}}, "x"));
	}

	public void testCopy_2_of_OwlQuery() throws Exception {
		Class c = Copy_2_of_OwlQuery.class;
		// the courses the advisor of GraduateStudent0 teaches
		assertEquals(accs(new String[] {D0 + "/GraduateCourse0"}),
			copyQuery(c, new String[][] {{UB + "advisor", D0 + "/GraduateStudent0", "?p"}, {UB + "teacherOf", "?p", "?c"}}, "c"));
		// An unknown type in a second triple on ?x empties the result.
		assertEquals(Collections.EMPTY_SET, copyQuery(c, new String[][] {{TYPE, "?x", UB + "Student"}, {TYPE, "?x", UB + "NoSuchType"}}, "x"));
		String[] group = {TYPE, "?x", UB + "ResearchGroup"};
		// A triple made only of constants acts as a filter: here it holds, so the research group
		// stays, while against University1 below the result is empty.
		assertEquals(accs(new String[] {D0 + "/ResearchGroup0"}),
			copyQuery(c, new String[][] {group, {UB + "subOrganizationOf", D0 + "/ResearchGroup0", "http://www.University0.edu"}}, "x"));
		assertEquals(Collections.EMPTY_SET,
			copyQuery(c, new String[][] {group, {UB + "subOrganizationOf", D0 + "/ResearchGroup0", "http://www.University1.edu"}}, "x"));
		// A type triple with a constant subject must fail here too, with an AllontoException.
		copyQueryFails(c, new String[][] {{TYPE, D0 + "/GraduateStudent0", UB + "Student"}}, "x");
	}

	public void testOwlQueryComplete() throws Exception {
		Class c = OwlQueryComplete.class;
		// OwlQueryComplete is checked on the same kinds of cases as the two copies above.
		assertEquals(4, copyQuery(c, new String[][] {{TYPE, "?x", UB + "Student"}}, "x").size());
		assertEquals(accs(new String[] {D0 + "/GraduateCourse0"}),
			copyQuery(c, new String[][] {{UB + "advisor", D0 + "/GraduateStudent0", "?p"}, {UB + "teacherOf", "?p", "?c"}}, "c"));
		assertEquals(accs(new String[] {D0 + "/GraduateStudent0", D0 + "/UndergraduateStudent1"}),
			copyQuery(c, new String[][] {{UB + "takesCourse", "?x", "?c"}, {UB + "teacherOf", D0 + "/FullProfessor0", "?c"}}, "x"));
		// A missing object constant in the second triple empties the result, as it does in the
		// copies.
		assertEquals(Collections.EMPTY_SET, copyQuery(c, new String[][] {{TYPE, "?x", UB + "Student"}, {UB + "advisor", "?x", D0 + "/Nobody"}}, "x"));
		assertEquals(Collections.EMPTY_SET, copyQuery(c, new String[][] {{TYPE, "?x", UB + "Student"}, {TYPE, "?x", UB + "NoSuchType"}}, "x"));
		// a result variable that no triple binds
		copyQueryFails(c, new String[][] {{UB + "advisor", "?x", "?y"}}, "z");
	}
}

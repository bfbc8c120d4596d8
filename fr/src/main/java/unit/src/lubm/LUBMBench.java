/*
 * Runs sixteen RDQL queries as JUnit tests against a store backed by a local MySQL data source,
 * and prints their timings. Every JUnit test instance runs the constructor, which registers a
 * persistent resource factory and initialises the shared static `resourceFactory`. For each test,
 * `setUp` reads the repeat count and records a start time. The test method builds its query text
 * and passes it to `bench`, which calls `doQuery` `nbTests` times and then prints the total and
 * average. The static fields `nbTests` and `execTime` are shared by all of these methods, so
 * `setUp` has to run before `bench` for the timing to make sense.
 */
package unit.src.lubm;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlQuery;

import java.util.Collection;

import javax.sql.DataSource;

import junit.framework.TestCase;
import junit.textui.TestRunner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Benchmark for the LUBM database.
 * You can specify the number of times the test is done by specifying the
 * property "NB_TESTS" on the command line.
 */
public class LUBMBench extends TestCase {

    /**
     * Static and shared by all tests. JUnit 3 builds one instance per test method, so each
     * instance's constructor reassigns and re-initialises it before that test's queries use it.
     */
    private static ResourceFactory resourceFactory;
    /**
     * The class lookup is cached. `lubmBenchClass` is declared later with no initializer, so it is
     * still null here. `loadClass` fills it on first use, and later reads such as the one in
     * `main` reuse the stored value.
     */
    private static Log log =
        LogFactory.getLog((LUBMBench.lubmBenchClass == null ? (lubmBenchClass = loadClass("unit.src.lubm.LUBMBench")) : LUBMBench.lubmBenchClass));
    /**
     * Number of times each query runs, and also the divisor for the average in `bench`. With zero,
     * the loop does nothing and the average division throws `ArithmeticException`. A value that is
     * not a number makes `parseInt` in `setUp` throw `NumberFormatException`.
     */
    private static int nbTests;
    /**
     * Has two roles. After `setUp` it holds a start timestamp in milliseconds; `bench` then
     * replaces it with the elapsed duration for that test.
     */
    private static long execTime;

    /**
     * Constructor for LUBMBench.
     */
    public LUBMBench() {

        // fetch everything from the DB
        DataSource ds =
            AllontoFactory.createDataSource(
                "default",
                "com.mysql.jdbc.Driver",
                "jdbc:mysql://localhost/lubm1",
                "root",
                "");
        // The factory is read back through `AllontoFactory` on the next line rather than kept from
        // this expression, so registration has to come first.
        AllontoFactory.registerResourceFactory(new PersistentResourceFactory(ds));

        resourceFactory = AllontoFactory.getResourceFactory();
        // Called before any query can use the factory. Because the constructor runs once per test
        // instance, this runs again for every test method.
        resourceFactory.init();
    }

    /**
     * main function.
     */
    public static void main(String[] args) {
        // Running with the class object makes JUnit build a suite from every public `test` method
        // and run it with text output.
        TestRunner.run((lubmBenchClass == null ? (lubmBenchClass = loadClass("unit.src.lubm.LUBMBench")) : lubmBenchClass));
    }

    /**
     * Setup function.
     */
    protected void setUp() {
        // Reset on every test so that a count from an earlier test cannot carry over when the
        // property is absent.
        nbTests = 1;
        // For example, starting the JVM with `-DNB_TESTS=5` makes `bench` run each query five
        // times and divide the total by 5.
        String n = System.getProperty("NB_TESTS");
        if (n != null)
            nbTests = Integer.parseInt(n);
        // The clock starts at the end of `setUp`, so the total measured in `bench` also includes
        // building the query string in the test method and printing the header line.
        execTime = System.currentTimeMillis();
    }


    /**
     * LUBM Query 1
     */
    public void testLUBM1() {
        // Each query lists triple patterns in its `WHERE` clause, and the `USING` clause binds the
        // `rdf` and `lubm` prefixes to full namespace URIs. This one selects graduate students who
        // take one particular course.
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:GraduateStudent), "
                + "     (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM1");
    }

    /**
     * LUBM Query 2
     */
    public void testLUBM2() {
        // Six patterns join three variables: a graduate student who is a member of a department
        // that belongs to the university where the student took an undergraduate degree.
        String q =
            "SELECT ?x, ?y, ?z "
                + " WHERE (?x, rdf:type, lubm:GraduateStudent), "
                + "     (?y, rdf:type, lubm:University), "
                + "     (?z, rdf:type, lubm:Department), "
                + "     (?x, lubm:memberOf, ?z), "
                + "     (?z, lubm:subOrganizationOf, ?y), "
                + "     (?x, lubm:undergraduateDegreeFrom, ?y) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM2");
    }

    /**
     * LUBM Query 3
     */
    public void testLUBM3() {
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:Publication), "
                + "     (?x, lubm:publicationAuthor, <http://www.Department0.University0.edu/AssistantProfessor0>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM3");
    }

    /**
     * LUBM Query 4
     */
    public void testLUBM4() {
        String q =
            "SELECT ?x, ?y1, ?y2, ?y3 "
                + " WHERE (?x, rdf:type, lubm:Professor), "
                + "     (?x, lubm:worksFor, <http://www.Department0.University0.edu>), "
                + "     (?x, lubm:name, ?y1), "
                + "     (?x, lubm:emailAddress, ?y2), "
                + "     (?x, lubm:telephone, ?y3) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM4");
    }

    /**
     * LUBM Query 5
     */
    public void testLUBM5() {
        // A single fixed department appears as the object of `memberOf`, and only resources typed
        // as `Person` are kept.
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:Person), "
                + "     (?x, lubm:memberOf, <http://www.Department0.University0.edu>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM5");
    }

    /**
     * LUBM Query 6
     */
    public void testLUBM6() {
        // With only one type pattern, every resource typed as `Student` is returned.
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:Student) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM6");
    }

    /**
     * LUBM Query 7
     */
    public void testLUBM7() {
        String q =
            "SELECT ?x, ?y "
                + " WHERE (?x, rdf:type, lubm:Student), "
                + "     (?y, rdf:type, lubm:Course), "
                + "     (<http://www.Department0.University0.edu/AssociateProfessor0>, lubm:teacherOf, ?y), "
                + "     (?x, lubm:takesCourse, ?y) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM7");
    }

    /**
     * LUBM Query 8
     */
    public void testLUBM8() {
        String q =
            "SELECT ?x, ?y, ?z "
                + " WHERE (?x, rdf:type, lubm:Student), "
                + "     (?y, rdf:type, lubm:Department), "
                + "     (?x, lubm:memberOf, ?y), "
                + "     (?y, lubm:subOrganizationOf, <http://www.University0.edu>), "
                + "     (?x, lubm:emailAddress, ?z) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM8");
    }

    /**
     * LUBM Query 9
     */
    public void testLUBM9() {
        // A three-way join in which student, faculty member and course must all be linked: the
        // student's advisor teaches a course the student takes.
        String q =
            "SELECT ?x, ?y, ?z "
                + " WHERE (?x, rdf:type, lubm:Student), "
                + "     (?y, rdf:type, lubm:Faculty), "
                + "     (?z, rdf:type, lubm:Course), "
                + "     (?x, lubm:advisor, ?y), "
                + "     (?x, lubm:takesCourse, ?z), "
                + "     (?y, lubm:teacherOf, ?z) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM9");
    }

    /**
     * LUBM Query 10
     */
    public void testLUBM10() {
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:Student), "
                + "     (?x, lubm:takesCourse, <http://www.Department0.University0.edu/GraduateCourse0>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM10");
    }

    /**
     * LUBM Query 11
     */
    public void testLUBM11() {
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:ResearchGroup), "
                + "     (?x, lubm:subOrganizationOf, <http://www.University0.edu>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM11");
    }

    /**
     * LUBM Query 12
     */
    public void testLUBM12() {
        String q =
            "SELECT ?x, ?y "
                + " WHERE (?x, rdf:type, lubm:Chair), "
                + "     (?y, rdf:type, lubm:Department), "
                + "     (?x, lubm:worksFor, ?y), "
                + "     (?y, lubm:subOrganizationOf, <http://www.University0.edu>) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM12");
    }

    /**
     * LUBM Query 13
     */
    public void testLUBM13() {
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:Person), "
                + "     (<http://www.University0.edu>, lubm:hasAlumnus, ?x) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM13");
    }

    /**
     * LUBM Query 14
     */
    public void testLUBM14() {
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:UndergraduateStudent) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM14");
    }

    /**
     * LUBM Query 15
     */
    public void testLUBM15() {
        // The second pattern matches a quoted literal value of `name`, not a resource URI.
        String q =
            "SELECT ?x "
                + " WHERE (?x, rdf:type, lubm:UndergraduateStudent) "
                + ",     (?x, lubm:name, 'UndergraduateStudent0') "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM15");
    }

    /**
     * LUBM Query 16
     */
    public void testLUBM16() {
        // A single pattern with only variables matches every triple in the store and selects the
        // predicate of each.
        String q =
            "SELECT ?p "
                + " WHERE (?s, ?p, ?o) "
                + "USING rdf  FOR "
                + "<http://www.w3.org/1999/02/22-rdf-syntax-ns#>, "
                + "     lubm FOR "
                + "<http://www.lehigh.edu/~zhp2/2004/0401/univ-bench.owl#>";

        bench(q, "testLUBM16");
    }


    /**
     * Runs the query `nbTests` times through `doQuery`, then reports the total time since `setUp`
     * and its average. The average uses integer division, so a total of 1050 ms over 4 runs is
     * reported as 262 ms.
     */
    private static void bench(String q, String mess) {
        System.out.println("benchmark for " + mess + " (" + nbTests + " times)");

        for (int i = 0; i < nbTests; i++) {
            doQuery(q);
        }

        // Elapsed time covers every iteration, including each iteration's console output, and it
        // overwrites the start stamp that `setUp` stored.
        execTime = System.currentTimeMillis() - execTime;
        System.out.println(
            "totalTime=" + execTime + "ms. average=" + (execTime / nbTests) + "ms");
    }

    /**
     * A new `OwlQuery` is built on every call, so each iteration pays for preparation again and
     * the runs share no query object.
     */
    private static void doQuery(String q) {
        // Per-call timer, separate from `execTime`. It covers construction, preparation and
        // fetching of results for this one run.
        long tt = System.currentTimeMillis();

        OwlQuery oquery = new OwlQuery(resourceFactory);
        oquery.setRDQLQuery(q);

        // A failed prepareQuery prints its stack trace and fails the test.
        try {
            oquery.prepareQuery();
        } catch (AllontoException ae) {
            ae.printStackTrace();
            // `fail` throws, so after a failed preparation `getResults` is never reached and no
            // further iterations of the loop in `bench` run.
            fail("query not prepared: " + ae.getMessage());
        }

        // Only the size of the result collection is used. Its contents are not checked, so the
        // test passes whatever number of results comes back, as long as preparation succeeds.
        Collection results = oquery.getResults();
        System.out.println(
            results.size()
                + " result(s) found in "
                + (System.currentTimeMillis() - tt)
                + "ms");
    }

    /**
     * Turns the checked `ClassNotFoundException` into `NoClassDefFoundError`, an unchecked error.
     * That lets the lookup sit inside the expression that initialises the static `log` field and
     * inside `main`, neither of which declares the checked exception.
     */
    static Class loadClass(String className) {
         try {
             return Class.forName(className);
         } catch (ClassNotFoundException e) {
             throw new NoClassDefFoundError(e.getMessage());
         }
     }

    /**
     * Holds the `Class` object once `loadClass` has filled it; it stays null until the first
     * lookup.
     */
    static Class lubmBenchClass;
}

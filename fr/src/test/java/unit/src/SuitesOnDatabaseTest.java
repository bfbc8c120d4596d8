/*
 * Runs the three datamodel suites on the test database and requires each of them to pass.
 * SuitesInMemoryTest runs two of the suites without these settings.
 */
package unit.src;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * The unit.src suites as their main() runs them on the test database.
 */
public class SuitesOnDatabaseTest extends TestCase {

	public void testDatamodelSuitesPass() {
		// The connection properties must be set before the suites run.
		System.setProperty("driverClassName", "com.mysql.jdbc.Driver");
		System.setProperty("url", System.getProperty("hibernate.connection.url"));
		System.setProperty("name", "allonto");
		System.setProperty("password", "allonto");
		TestResult result = TestRunner.run(new TestSuite(Datamodel4thTest.class));
		assertTrue(result.wasSuccessful());
		result = TestRunner.run(new TestSuite(Datamodel5thTest.class));
		assertTrue(result.wasSuccessful());
		// This third suite is run only here, on the database.
		result = TestRunner.run(new TestSuite(Datamodel5thTestP.class));
		assertTrue(result.wasSuccessful());
	}
}

package unit.src;

import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * The unit.src suites as their main() runs them, without database properties: on
 * InMemoryResourceFactory.
 */
public class SuitesInMemoryTest extends TestCase {

	public void testDatamodelSuitesPass() {
		TestResult result = TestRunner.run(new TestSuite(Datamodel4thTest.class));
		assertTrue(result.wasSuccessful());
		result = TestRunner.run(new TestSuite(Datamodel5thTest.class));
		assertTrue(result.wasSuccessful());
	}
}

/*
 * JUnit 3 tests of a small class hierarchy kept by the registered resource factory: before each
 * test, setUp creates classB and classC as sub-classes of classA under a per-test unique suffix.
 * Each test fetches the classes again by accession and checks their sub-class targets, one test
 * after moving classB under classC. The factory is chosen from system properties and shared
 * through a static field, as in the constructor.
 */
package unit.src;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.InMemoryResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collection;

import javax.sql.DataSource;

import junit.framework.TestCase;
import junit.textui.TestRunner;

/**
 * class for the persistence test. Creates the datamodel infrastructure
 * 
 */
public class Datamodel5thTest extends TestCase {

	private static ResourceFactory resourceFactory;
	private static  String  uniqueId;

	static {
		uniqueId = new StringBuffer().append("-").
		append(Long.toString(System.currentTimeMillis())).toString();
	}

	protected Resource nameProperty;
	protected Resource evidenceProperty;
	protected Resource subProperty;
	protected Resource superProperty;
	protected Resource subClass;
	protected Resource superClass;
  
	public Datamodel5thTest(){
		if (System.getProperty("driverClassName") !=null 
			&& System.getProperty("url") !=null
			&& System.getProperty("name") !=null){
				DataSource ds = AllontoFactory.createDataSource("default", 
					System.getProperty("driverClassName"),
					System.getProperty("url"),
					System.getProperty("name"),
					System.getProperty("password")
				); 
				AllontoFactory.registerResourceFactory(new PersistentResourceFactory(ds));			
		} else {
			AllontoFactory.registerResourceFactory(new InMemoryResourceFactory());
			
		}
		resourceFactory = AllontoFactory.getResourceFactory();		
		resourceFactory.init();
	}
	
	public static void main(String[] args) {
		TestRunner.run(testClass==null?(testClass= classForName("unit.src.Datamodel5thTest")):testClass);
	}
	static Class testClass;
	/**
	 * Counts setUp calls so that the suffix stays distinct even when two tests start in the same
	 * millisecond.
	 */
	private static int testNumber;
	protected void setUp() throws AllontoException {
		// Replaces the class-load suffix before every test; for example, at 500 ms the third test
		// gets "-500-3". Every test therefore builds and reads its own hierarchy.
		uniqueId = new StringBuffer().append("-").
		append(Long.toString(System.currentTimeMillis())).append("-").append(++testNumber).toString();
		resourceFactory.setForceCreate(true);
		nameProperty = resourceFactory.getNameProperty();
		// Falls back to a resource with accession "NAME" when the factory returns no name
		// property, and then attaches the string "name" to it as its own name.
		if (nameProperty == null) {
			nameProperty = resourceFactory.getResource("NAME");
		}
		nameProperty.addTarget(nameProperty, resourceFactory.createStringValue("name"));
		subProperty =resourceFactory.getSubPropertyProperty();
		superProperty =resourceFactory.getSuperPropertyProperty();
		subClass =resourceFactory.getSubClassProperty();
		superClass =resourceFactory.getSuperClassProperty();
		evidenceProperty= resourceFactory.getResource("EVIDENCE");
		
		Resource classA= resourceFactory.getResource("classA"+uniqueId);
		Resource classB= resourceFactory.getResource("classB"+uniqueId);
		Resource classC= resourceFactory.getResource("classC"+uniqueId);
		// The sub-class property points from each class to its parent, so B -> A and C -> A; the
		// tests read parents through getTargets(subClass).
		classB.addTarget(subClass, classA);
		classC.addTarget(subClass, classA);
	}
	
	public void testContextEquality() throws AllontoException {}
	
	public void testAddExistingClass() throws AllontoException {
		// Repeats the accession lookup to check that a second fetch still sees exactly one parent,
		// which must equal classA looked up again.
		Resource classB= resourceFactory.getResource("classB"+uniqueId);
		classB= resourceFactory.getResource("classB"+uniqueId);
		Collection superclassesOfB= classB.getTargets(subClass);
		// check that B has exactly one superclass
		assertEquals(1,superclassesOfB.size());
		//check that this superclass is A
		assertEquals(resourceFactory.getResource("classA"+uniqueId),superclassesOfB.iterator().next()); 
	}
	
	/**
	 * Checks both edges built in setUp: B and C must each have classA as their single parent.
	 */
	public void testOriginalHierarchy() throws AllontoException {
		Resource classA= resourceFactory.getResource("classA"+uniqueId);
		Resource classB= resourceFactory.getResource("classB"+uniqueId);
		Resource classC= resourceFactory.getResource("classC"+uniqueId);
		Collection superclassesOfB= classB.getTargets(subClass);
		assertEquals(1,superclassesOfB.size());
		assertEquals(classA,superclassesOfB.iterator().next()); 
		classB= resourceFactory.getResource("classB"+uniqueId);
		Collection superclassesOfC= classC.getTargets(subClass);
		assertEquals(1,superclassesOfC.size());
		assertEquals(classA,superclassesOfC.iterator().next()); 
	}

	/**
	 * The old parent is removed before the new one is added, so B is expected to end with exactly
	 * one parent, C, rather than two. Fetching B and C again checks that the change is visible
	 * through new lookups.
	 */
	public void testGlobalChangesInHierarchy() throws AllontoException {
		Resource classA= resourceFactory.getResource("classA"+uniqueId);
		Resource classB= resourceFactory.getResource("classB"+uniqueId);
		Resource classC= resourceFactory.getResource("classC"+uniqueId);
		classB.removeTarget(subClass,classA);
		classB.addTarget(subClass, classC);
		classB= resourceFactory.getResource("classB"+uniqueId);
		classC= resourceFactory.getResource("classC"+uniqueId);
		Collection superclassesOfB= classB.getTargets(subClass);
		assertEquals(1,superclassesOfB.size());
		assertEquals(classC,superclassesOfB.iterator().next()); 
	}
	
	/**
	 * Wraps the checked exception in an error so that main can call this inside its conditional
	 * expression.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

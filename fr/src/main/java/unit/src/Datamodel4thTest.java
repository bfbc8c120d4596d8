/*
 * JUnit 3 tests that store resources, string values, typed and linked resources, and contexts
 * through the registered resource factory, then look them up again by accession or text and
 * compare them with what was stored. The constructor picks a database-backed factory or an
 * in-memory one from system properties and keeps it in a static field shared by every test. setUp
 * turns on force-create, empties the factory cache and captures the built-in properties before
 * each test. Every accession and string gets the run's uniqueId suffix, so a test that writes to a
 * database that still holds earlier runs' rows does not find those rows.
 */
package unit.src;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.InMemoryResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.PersistentResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collection;
import java.util.Set;

import javax.sql.DataSource;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class Datamodel4thTest extends TestCase {

	/**
	 * Static but reassigned by every constructor call; because JUnit 3 builds one instance per
	 * test method, each test runs against the factory registered most recently.
	 */
	private static ResourceFactory resourceFactory;
	/**
	 * Computed once per class load as "-" plus the current epoch milliseconds; for example 123 ms
	 * gives "-123", so "propAcc1" becomes "propAcc1-123".
	 */
	private static  String  uniqueId;

	static {
		uniqueId = new StringBuffer().append("-").
		append(Long.toString(System.currentTimeMillis())).toString();
	}

	/**
	 * Built-in properties captured in setUp after the cache is emptied; tests compare lookups
	 * through these fields with fresh factory calls.
	 */
	protected Resource nameProperty;
	protected Resource evidenceProperty;
	protected Resource subProperty;
	protected Resource superProperty;
	protected Resource subClass;
	protected Resource superClass;
  
	/**
	 * The persistent factory is used only when driverClassName, url and name are all set as system
	 * properties; password is passed along even if it is null. Otherwise an in-memory factory is
	 * registered. The factory is then fetched back from AllontoFactory and init() is called before
	 * any test uses it.
	 */
	public Datamodel4thTest(){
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
		// Resolves the class once and keeps it in testClass, so later calls reuse the cached Class
		// object.
		TestRunner.run(testClass==null?(testClass= classForName("unit.src.Datamodel4thTest")):testClass);
	}
	static Class testClass;

	/**
	 * Force-create is switched on before anything is looked up; the tests then pass never-used
	 * accessions to getResource and use the returned resource directly. The cache is emptied
	 * before the built-in properties are read, so the fields hold objects fetched after the reset.
	 */
	protected void setUp() throws AllontoException {
		resourceFactory.setForceCreate(true);
        resourceFactory.emptyCache();
	  
		nameProperty = resourceFactory.getNameProperty();
		superProperty =resourceFactory.getSuperPropertyProperty();
		subProperty =resourceFactory.getSubPropertyProperty();
		subClass =resourceFactory.getSubClassProperty();
		superClass =resourceFactory.getSuperClassProperty();
		
		// Looked up by the fixed accession "EVIDENCE", with no unique suffix, so every test and
		// run shares the same resource.
		evidenceProperty= resourceFactory.getResource("EVIDENCE");
	}
	
	/**
	 * Creates a string value and reads it back by its text; both the wrapped text and the objects
	 * themselves must be equal.
	 */
	public void testStringValuePersistence() throws AllontoException {
		StringValue nameValue= resourceFactory.createStringValue("testStringValue" + uniqueId);
		assertEquals(nameValue.getValue(),  "testStringValue" + uniqueId);
		StringValue nameValue_read= resourceFactory.getStringValue("testStringValue" + uniqueId);
		assertEquals(nameValue.getValue(),nameValue_read.getValue());
		assertEquals(nameValue, nameValue_read);
	}
	
	public void testPropertyPersistence() throws AllontoException {
		// The first lookup of this accession yields a resource; the second lookup of the same
		// accession must return one that is equal to it.
		Resource property= resourceFactory.getResource("propAcc1" + uniqueId);
		assertEquals(property.getAcc(), "propAcc1" + uniqueId);
		Resource property_read= resourceFactory.getResource("propAcc1" + uniqueId);
		assertEquals(property.getAcc(),property_read.getAcc());
		assertEquals(property, property_read);
	}
  
	  
  /**
   * Stores a name on a new resource, re-reads the resource by accession and checks that the name
   * value can be reached through both the factory's name property and the one captured in setUp.
   * The printlns only write diagnostic output.
   */
  public void testResourcePersistence() throws AllontoException {
	  Resource resource= resourceFactory.getResource("resAcc1" + uniqueId);
      resource.setTarget(resourceFactory.getNameProperty(), resourceFactory.createStringValue("name of resource one" + uniqueId));
      
	  System.out
	  .println("factory=" + resourceFactory);
	  System.out
	  .println("namecc=" + resource.getTargets(resourceFactory.getNameProperty()));
	  System.out
	  .println("namep=" + resourceFactory.getNameProperty());
	  
	  Resource resource_read= resourceFactory.getResource("resAcc1" + uniqueId);
	  assertEquals(resource_read.getAcc(),resource.getAcc());
	  assertEquals(resource_read, resource);
	  
	  System.out
	  .println("created" + resource);
	  System.out
	  .println("namec=" + resource.getTargets(resourceFactory.getNameProperty()));
	  System.out
	  .println("namer=" + resource_read.getTargets(resourceFactory.getNameProperty()));
	  System.out
	  .println("namep=" + resourceFactory.getNameProperty());
	  System.out
	  .println("stringvalue=" + resourceFactory.getStringValue("name of resource one" + uniqueId));
	  
	  // The expected value is looked up again by its text, so this passes only if the stored
	  // target equals the string value the factory returns for that text.
	  assertEquals(resource_read.getTarget(resourceFactory.getNameProperty()), resourceFactory.getStringValue("name of resource one" + uniqueId));
	  assertEquals(resource_read.getTarget(nameProperty), resourceFactory.getStringValue("name of resource one" + uniqueId));
  }
  
  /**
   * Adds one type to a resource; the type collection is read from the original resource object and
   * must hold exactly that type.
   */
  public void testResourceTypePersistence() throws AllontoException {
	  Resource resourceType= resourceFactory.getResource("resTypeAcc01" + uniqueId);
	  Resource resource= resourceFactory.getResource("resAcc01" + uniqueId);
      resource.addResourceType(resourceType);
      
      Resource resource_read= resourceFactory.getResource("resAcc01" + uniqueId);
      assertEquals(resource_read.getAcc(),resource.getAcc());
      assertEquals(resource_read, resource);
      
      Collection rTypes =resource.getResourceTypes();
      assertEquals(1, rTypes.size());
      assertTrue(rTypes.contains(resourceType));
  }
  
  /**
   * Names two resources, links the first to the second through the sub-class property, re-reads
   * the first and follows the link. The names of both ends must still resolve afterwards.
   */
  public void testAssociationPersistence() throws AllontoException {
	  Resource resource1= resourceFactory.getResource("resAccA1" + uniqueId);
      resource1.addTarget(resourceFactory.getNameProperty(), resourceFactory.createStringValue("name of source one" + uniqueId));
      Resource resource2= resourceFactory.getResource("resAccA2" + uniqueId);
      resource2.addTarget(resourceFactory.getNameProperty(), resourceFactory.createStringValue("name of target one" + uniqueId));
      
      resource1.addTarget(resourceFactory.getSubClassProperty(), resource2);
      Resource resource_read= resourceFactory.getResource("resAccA1" + uniqueId);
      assertEquals(resource_read.getAcc(),resource1.getAcc());
      assertEquals(resource_read, resource1);
      assertEquals(resource_read.getTarget(resourceFactory.getNameProperty()),  resourceFactory.getStringValue("name of source one" + uniqueId));
      assertEquals(resource_read.getTarget(nameProperty),  resourceFactory.getStringValue("name of source one" + uniqueId));
      // Uses the sub-class property captured in setUp, while the link was added through a fresh
      // factory call; a size of 1 shows both refer to the same property.
      Collection targets=resource_read.getTargets(subClass);
      assertEquals(targets.size(), 1);
      Resource target= (Resource) targets.iterator().next();
      assertEquals(target.getAcc(),resource2.getAcc());
      assertEquals(target, resource2);
      
      assertEquals( target.getTarget(resourceFactory.getNameProperty()),  resourceFactory.getStringValue("name of target one" + uniqueId));
      assertEquals(target.getTarget(nameProperty),  resourceFactory.getStringValue("name of target one" + uniqueId));
  }

  /**
   * Builds the graph obj1 -prop1-> obj2, obj1 -prop2-> obj3, obj3 -prop2-> obj4, with prop2 linked
   * to prop1 through the sub-property property, then checks the effect of each search flag.
   */
  public void testGraphPersistence() throws AllontoException {
	  Resource prop1= resourceFactory.getResource("prop1Acc" + uniqueId);
      prop1.setTarget(resourceFactory.getNameProperty(), resourceFactory.createStringValue("prop1" + uniqueId));
      
	  Resource prop2= resourceFactory.getResource("prop2Acc" + uniqueId);
      prop2.setTarget(resourceFactory.getNameProperty(), resourceFactory.createStringValue("prop2" + uniqueId));
	  
      prop2.addTarget(resourceFactory.getSubPropertyProperty(),prop1);
      
	  Resource obj1= resourceFactory.getResource("obj1Acc" + uniqueId);
	  Resource obj2= resourceFactory.getResource("obj2Acc" + uniqueId);
	  Resource obj3= resourceFactory.getResource("obj3Acc" + uniqueId);
	  Resource obj4= resourceFactory.getResource("obj4Acc" + uniqueId);
	  
	  obj1.addTarget(prop1, obj2);
	  obj1.addTarget(prop2, obj3);
	  obj3.addTarget(prop2, obj4);
      
      Resource obj1_read= resourceFactory.getResource("obj1Acc" + uniqueId);
      
      Collection targets= obj1_read.getTargets(prop1);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      
      targets= obj1_read.getTargets(prop2);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj3));
      
      // With USE_SUBPROPERTIES, a search on prop1 also follows prop2 edges from obj1, so the
      // expected result is {obj2, obj3}.
      targets= obj1_read.getTargets(prop1, Resource.USE_SUBPROPERTIES);
      assertEquals(2, targets.size());
      assertTrue(targets.contains(obj2));
      assertTrue(targets.contains(obj3));
      
      
      // TRANSITIVE_SEARCH on prop1 stops at obj2, because obj2 has no outgoing prop1 edge.
      targets= obj1_read.getTargets(prop1, Resource.TRANSITIVE_SEARCH);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      
      // On prop2 the transitive search goes obj1 -> obj3 -> obj4, which gives {obj3, obj4}.
      targets= obj1_read.getTargets(prop2, Resource.TRANSITIVE_SEARCH);
      assertEquals(2, targets.size());
      assertTrue(targets.contains(obj3));
      assertTrue(targets.contains(obj4));
      
      // Both flags combined: obj2 through prop1, obj3 through prop2, and obj4 reached transitively
      // from obj3, for 3 results.
      targets= obj1_read.getTargets(prop1, Resource.USE_SUBPROPERTIES|Resource.TRANSITIVE_SEARCH);
      assertEquals(3, targets.size());
      assertTrue(targets.contains(obj2));
      assertTrue(targets.contains(obj3));
      assertTrue(targets.contains(obj4));
      
      targets= obj1_read.getTargets(prop2);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj3));
      Resource currentTarget= (Resource)targets.iterator().next();
      assertEquals(currentTarget, obj3);
      
      // After the only prop2 target is removed, getTargets is expected to return null rather than
      // an empty collection, so code that reads the result must check for null.
      obj1_read.removeTarget(prop2, currentTarget);
      targets= obj1_read.getTargets(prop2);      
      assertNull(targets);
      
      // A second lookup by accession must show the removal: the prop2 edge is gone under every
      // flag combination, and only obj2 is left through prop1.
      Resource obj1_2ndread= resourceFactory.getResource("obj1Acc" + uniqueId);
      targets= obj1_2ndread.getTargets(prop1);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      targets= obj1_2ndread.getTargets(prop2);      
      assertNull(targets);
      
      targets= obj1_2ndread.getTargets(prop1, Resource.USE_SUBPROPERTIES);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      
      targets= obj1_2ndread.getTargets(prop1, Resource.TRANSITIVE_SEARCH);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      
      targets= obj1_2ndread.getTargets(prop2, Resource.TRANSITIVE_SEARCH);
      assertNull(targets);

      targets= obj1_2ndread.getTargets(prop1, Resource.USE_SUBPROPERTIES|Resource.TRANSITIVE_SEARCH);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));

  
  }
  /**
   * Same graph as testGraphPersistence, but two edges carry contexts and the property links are
   * checked from the other side.
   */
  public void testGraphPersistence2() throws AllontoException {
	   Resource prop1= resourceFactory.getResource("propC1Acc" + uniqueId);
	   prop1.setTarget(nameProperty, resourceFactory.createStringValue("propC1" + uniqueId));
        
	   Resource prop2= resourceFactory.getResource("propC2Acc" + uniqueId);
	   prop2.setTarget(nameProperty, resourceFactory.createStringValue("propC2" + uniqueId));
	  
	   prop2.addTarget(subProperty,prop1);
	   // Only the sub-property link from prop2 to prop1 was added, yet prop1 is expected to list
	   // prop2 under the super-property property, so the factory has to keep this inverse link
	   // itself.
	   Collection sources= prop1.getTargets(resourceFactory.getSuperPropertyProperty());
	   assertTrue(sources.size()==1);
	   assertTrue(sources.contains(prop2));
	
	   Resource obj1= resourceFactory.getResource("objC1Acc" + uniqueId);
        Resource obj2= resourceFactory.getResource("objC2Acc" + uniqueId);
        Resource obj3= resourceFactory.getResource("objC3Acc" + uniqueId);
        Resource obj4= resourceFactory.getResource("objC4Acc" + uniqueId);

	// Each context gets an evidence string; the values are fetched with getStringValue rather than
	// created, which depends on force-create being on.
	Context context1= resourceFactory.getContext("con1Acc" + uniqueId, true);
	context1.setTarget(evidenceProperty, resourceFactory.getStringValue("TAS"));
	Context context2= resourceFactory.getContext("con2Acc" + uniqueId, true);
        context2.setTarget(evidenceProperty,resourceFactory.getStringValue("NAS"));
	Context context3= resourceFactory.getContext("con3Acc" + uniqueId, true);
        context3.setTarget(evidenceProperty,resourceFactory.getStringValue("TAS"));
	Context context4= resourceFactory.getContext("con4Acc" + uniqueId, true);
        context4.setTarget(evidenceProperty,resourceFactory.getStringValue("NAS"));

        // Only the first two edges carry a context; the obj3 -> obj4 edge has none, and plain
        // lookups still expect all of them.
        obj1.addTarget(prop1, obj2,context1);
        obj1.addTarget(prop2, obj3,context2);
        obj3.addTarget(prop2, obj4);
      
      Resource obj1_read= resourceFactory.getResource("objC1Acc" + uniqueId);
      
      Collection targets= obj1_read.getTargets(prop1);
      assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      targets= obj1_read.getTargets(prop2);assertEquals(1, targets.size());
      assertTrue(targets.contains(obj3));
      sources= prop1.getTargets(resourceFactory.getSuperPropertyProperty());
	   assertTrue(sources.size()==1);
	   assertTrue(sources.contains(prop2));
	  sources= prop1.getTargets(resourceFactory.getSuperPropertyProperty(),
	    Resource.TRANSITIVE_SEARCH);	   assertTrue(sources.size()==1);
	   assertTrue(sources.contains(prop2));
	 // Adds prop1 to the returned collection so that it holds both prop2 and prop1. The cast picks
	 // the getTargets overload that takes a set of properties, and it needs the returned
	 // collection to be a Set at run time. The union over both properties gives {obj2, obj3}.
	 sources.add(prop1);
	    targets= obj1_read.getTargets((Set) sources);
	   assertEquals(2, targets.size());
	   assertTrue(targets.contains(obj2));
	   assertTrue(targets.contains(obj3));
	    targets= obj1_read.getTargets(prop1,Resource.USE_SUBPROPERTIES);	    targets= obj1_read.getTargets(prop1,Resource.USE_SUBPROPERTIES);
	   assertEquals(2, targets.size());
	   assertTrue(targets.contains(obj2));
	   assertTrue(targets.contains(obj3));
	   
	  
	   
      // The expected counts match the graph without contexts (1, 2 and 3), so the attached
      // contexts must not change what each search returns.
      targets= obj1_read.getTargets(prop1, Resource.TRANSITIVE_SEARCH);
	  assertEquals(1, targets.size());
      assertTrue(targets.contains(obj2));
      
      targets= obj1_read.getTargets(prop2, Resource.TRANSITIVE_SEARCH);
      assertEquals(2, targets.size());
      assertTrue(targets.contains(obj3));
      
      assertTrue(targets.contains(obj4));
      
      targets= obj1_read.getTargets(prop1, Resource.USE_SUBPROPERTIES|Resource.TRANSITIVE_SEARCH);
      assertEquals(3, targets.size());
      assertTrue(targets.contains(obj2));
      assertTrue(targets.contains(obj3));
      assertTrue(targets.contains(obj4));
  
  }
  


	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError so that main can call
	 * this inside an expression without a throws clause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

/*
 * Imports zoo.owl with ImportOwlModel, with and without inference, and reads it back to check
 * properties, inverses, transitivity, literals, the class hierarchy, restrictions and reified
 * statements. importZoo wraps each import. It records the highest entity id first, then queries
 * the database through the session's JDBC connection to check that no resource row newer than that
 * id shares its accession with another row. testImportReadsBack then imports the file a second
 * time and compares row counts, so a repeated import must reuse what is already stored.
 */
package fr.unice.bioinfo.batch;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import junit.framework.TestCase;

/**
 * ImportOwlModel on zoo.owl, read back through the factory in a new session.
 */
public class ImportOwlModelTest extends TestCase {

	private static final String ZOO = "http://example.org/zoo#";

	/**
	 * Fetched again in setUp before each test method.
	 */
	private ResourceFactory rf;

	protected void setUp() throws Exception {
		rf = AllontoFactory.getResourceFactory();
	}

	private void importZoo(boolean useInference) throws Exception {
		HibernateUtil.createDefaultSession();
		// One-element array because count binds its parameters from an int array; ifnull turns an
		// empty entity table into 0, so that every row counts as new.
		int[] last = {count("select ifnull(max(id), 0) from entity", new int[0])};
		new ImportOwlModel().parse(getClass().getResource("/zoo.owl").toString(), useInference);
		HibernateUtil.createDefaultSession();
		// Joins each new resource row to any other row with the same acc; a count above zero means
		// the import stored an accession twice.
		assertEquals("an accession is one entity", 0, count("select count(*) from resource r"
			+ " join resource d on d.acc=r.acc and d.id<>r.id where r.id>?", last));
	}

	private Resource zoo(String name) throws Exception {
		return rf.getResource(ZOO + name);
	}

	/**
	 * Binds params in order to the ? markers (JDBC indexes start at 1) and returns the first
	 * column of the single row; rs.next() is not checked, and the aggregate queries passed here
	 * always return one row.
	 */
	private int count(String sql, int[] params) throws Exception {
		PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setInt(i + 1, params[i]);
		}
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		stmt.close();
		return count;
	}

	public void testImportReadsBack() throws Exception {
		importZoo(false);

		Resource alice = zoo("alice"), rex = zoo("rex"), ownerOf = zoo("ownerOf");
		assertEquals(Collections.singleton(rex), alice.getTargets(ownerOf));
		assertEquals("the named inverse replaced the generated one", Collections.singleton(zoo("ownedBy")),
			ownerOf.getTargets(rf.getInverseProperty()));
		// ownedBy is declared in the file, so the inverse of ownerOf is a named property.
		assertTrue(ownerOf.getInverse().isNamedProperty());
		assertEquals(Collections.singleton(alice), rex.getTargets(zoo("ownedBy")));
		assertEquals("an untyped property declared inverse", Collections.singleton(alice), rex.getTargets(zoo("fedBy")));
		// friendOf is its own inverse, so the link from bob to alice checked next is read through
		// the same property.
		assertEquals(zoo("friendOf"), zoo("friendOf").getInverse());
		assertEquals(Collections.singleton(alice), zoo("bob").getTargets(zoo("friendOf")));
		Resource ancestorOf = zoo("ancestorOf");
		assertTrue(ancestorOf.isTransitive());
		// ancestorOf has no declared inverse, so the importer generates one: its accession is the
		// property's accession with INT appended, and it is not a named property.
		assertEquals(ZOO + "ancestorOfINT", ancestorOf.getInverse().getAcc());
		assertFalse(ancestorOf.getInverse().isNamedProperty());
		// With TRANSITIVE_SEARCH, the ancestorOf targets are followed beyond the direct ones, and
		// two resources are found in all.
		assertEquals(2, rex.getTargets(ancestorOf, Resource.TRANSITIVE_SEARCH).size());

		assertEquals(Collections.singleton(new StringValue("Rex")), rex.getTargets(zoo("name")));
		assertTrue(rex.getResourceTypes().contains(zoo("Dog")));
		assertTrue(zoo("Dog").getTargets(rf.getSubClassProperty()).contains(zoo("Mammal")));
		assertTrue(rf.getResourcesOfType(zoo("Animal"), false).contains(rex));
		// The restriction on Dog over eats is recorded as a static-definition target of Dog.
		assertEquals(Collections.singleton(zoo("eats")), zoo("Dog").getTargets(rf.getStaticDefProperty()));
		Resource on = rf.getResource("http://www.w3.org/2002/07/owl#onProperty");
		assertEquals("a restriction's target holds under its onProperty", Collections.singleton(zoo("Person")),
			zoo("Puppy").getTargets(rf.getSubClassProperty(), Expression.eq(on, zoo("ownedBy"))));
		assertEquals(Collections.singleton(zoo("Food")), zoo("Dog").getTargets(rf.getSubClassProperty(), Expression.eq(on, zoo("eats"))));

		assertEquals("the reified statement holds in the context of its reifier", Collections.singleton(rex),
			alice.getTargets(ownerOf, Expression.eq(zoo("evidence"), new StringValue("adoption papers"))));
		// The evidence context belongs to the reified ownerOf statement only, so friendOf queried
		// under it gives null.
		assertNull(alice.getTargets(zoo("friendOf"), Expression.eq(zoo("evidence"), new StringValue("adoption papers"))));

		String named = "select count(*) from resource where acc like 'http://example.org/zoo#%'";
		int resources = count(named, new int[0]), literals = count("select count(*) from stringvalue", new int[0]);
		// The second import of the same file also runs the duplicate check in importZoo, this time
		// against the rows of the first import.
		importZoo(false);
		assertEquals("a second import adds no resource", resources, count(named, new int[0]));
		assertEquals("a second import adds no literal", literals, count("select count(*) from stringvalue", new int[0]));
		assertEquals(Collections.singleton(rex), zoo("alice").getTargets(zoo("ownerOf")));
	}

	public void testInferredSubclassIsStored() throws Exception {
		// With inference, the derived statements are stored: Puppy under Pet, rex typed as Pet,
		// and ownedBy's inverse pointing back to ownerOf.
		importZoo(true);
		assertTrue(zoo("Puppy").getTargets(rf.getSubClassProperty()).contains(zoo("Pet")));
		assertTrue(zoo("rex").getResourceTypes().contains(zoo("Pet")));
		assertEquals(Collections.singleton(zoo("ownerOf")), zoo("ownedBy").getTargets(rf.getInverseProperty()));
		assertTrue(zoo("ancestorOf").isTransitive());
	}
}

/*
 * Tests OwlReader in two ways: by running main twice on a fresh copy of lab.owl, and by calling
 * parse on a caller's own JDBC connection with a listener attached. The first test compares the
 * row summaries of the two runs and then checks declared and generated inverses, transitive search
 * and reified statements. The second test checks facts that lab.owl states only indirectly: an
 * inferred type, statements implied by a subproperty, and inverses recorded in both directions. A
 * third test imports inverses.owl and checks a statement mirrored through an inverse whose subject
 * is not typed as a property.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;

/**
 * OwlReader on lab.owl, through the Jena model and through Pellet.
 */
public class OwlReaderTest extends LabData {

	public void testMainImportsTheFileOnce() throws Exception {
		System.setProperty("OWL_FILE", "file:" + copy("/lab.owl").getPath());
		OwlReader.main(new String[0]);
		newSession();
		String rows = rows();
		OwlReader.main(new String[0]);
		newSession();
		// Re-importing the same file must leave the counts of resources, targets and loose context
		// switches as they were.
		assertEquals("a second import adds nothing", rows, rows());

		Resource myc = lab("myc"), mycP = lab("mycP"), encodes = lab("encodes");
		assertEquals(Collections.singleton(mycP), myc.getTargets(encodes));
		// The declared owl:inverseOf is stored as a statement of the inverse property.
		assertEquals(Collections.singleton(lab("encodedBy")), encodes.getTargets(rf.getInverseProperty()));
		assertEquals(Collections.singleton(myc), mycP.getTargets(lab("encodedBy")));
		// activates has no declared inverse, so one is generated, named activatesINT; it is not a
		// named property and holds the mirrored statement from tert to myc.
		Resource generated = lab("activates").getInverse();
		assertEquals(lab + "activatesINT", generated.getAcc());
		assertFalse(generated.isNamedProperty());
		assertEquals(Collections.singleton(myc), lab("tert").getTargets(generated));
		assertEquals(lab("bindsTo"), lab("bindsTo").getInverse());
		assertTrue(lab("partOf").isTransitive());
		// With transitive search, mycP's partOf reaches two targets, more than its direct links
		// alone.
		assertEquals(2, mycP.getTargets(lab("partOf"), Resource.TRANSITIVE_SEARCH).size());
		assertEquals(Collections.singleton(new StringValue("MYC")), myc.getTargets(lab("symbol")));
		assertTrue(myc.getResourceTypes().contains(lab("Oncogene")));
		assertTrue(lab("Gene").getTargets(rf.getSuperClassProperty()).contains(lab("Oncogene")));

		assertEquals("each reified statement holds in the context of its reifier", Collections.singleton(lab("tert")),
			myc.getTargets(lab("activates"), Expression.eq(lab("source"), new StringValue("paper1"))));
		assertEquals(Collections.singleton(lab("maxP")),
			mycP.getTargets(lab("bindsTo"), Expression.eq(lab("source"), new StringValue("paper2"))));
		// No claim resource may be typed rdf:Statement; the reification is kept as a context, not
		// as a statement of its own.
		assertEquals("no reification is stored as a statement of its own", 0, count("select count(*) from resourcetype t"
			+ " join resource r on r.id=t.resource_id join resource s on s.id=t.resourcetype_id where r.acc like ? and s.acc=?",
			new String[] {lab + "claim%", "http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement"}));
		// Both claims must exist exactly once, as resources.
		assertEquals("a reifier is one entity, its context", 2, count("select count(*) from resource where acc like ?",
			new String[] {lab + "claim%"}));
	}

	/**
	 * The parse of ImportTask's callers that brings its own JDBC connection, with Pellet and a
	 * listener.
	 */
	public void testInferenceOnAConnection() throws Exception {
		// The list is final so the anonymous listener can add each event's message to it.
		final List messages = new ArrayList();
		OwlReader reader = new OwlReader();
		reader.addOwlParsingListener(new OwlParsingListener() {
			public void owlParsingEventReceived(OwlParsingEvent e) {
				messages.add(e.getMessage());
			}
		});
		String file = "file:" + copy("/lab.owl").getPath();
		// If hibernate.connection.url is not set, a local MySQL URL is used with the test account.
		Connection cnx = DriverManager.getConnection(System.getProperty("hibernate.connection.url",
			"jdbc:mysql://localhost/allonto"), "allonto", "allonto");
		// The test opens the connection itself and closes it once parse returns.
		reader.parse(file, new BaseConfiguration(), cnx, true, false);
		cnx.close();
		// The listener's first message names the file URL being processed.
		assertEquals("processing owl file=" + file, messages.get(0));

		newSession();
		// myc is stated to be an Oncogene; its type Gene must be inferred.
		assertTrue("inferred type", lab("myc").getResourceTypes().contains(lab("Gene")));
		assertTrue(lab("activates").getTargets(rf.getSubPropertyProperty()).contains(lab("regulates")));
		// myc activates tert, and activates is a subproperty of regulates, so myc must also
		// regulate tert.
		assertEquals(Collections.singleton(lab("tert")), lab("myc").getTargets(lab("regulates")));
		assertEquals(lab + "partOfINT", lab("partOf").getInverse().getAcc());
		assertEquals(Collections.singleton(lab("encodedBy")), lab("encodes").getTargets(rf.getInverseProperty()));
		// The inverse link must be readable from both sides.
		assertEquals(Collections.singleton(lab("encodes")), lab("encodedBy").getTargets(rf.getInverseProperty()));
		assertEquals(2, count("select count(*) from resource where acc like ?", new String[] {lab + "claim%"}));
	}

	/**
	 * An owl:inverseOf whose subject is not typed as a property: its statements are mirrored.
	 */
	public void testUntypedInverse() throws Exception {
		System.setProperty("OWL_FILE", "file:" + copy("/inverses.owl").getPath());
		OwlReader.main(new String[0]);
		newSession();
		// The statement about cat must come back mirrored through ownedBy.
		assertEquals(Collections.singleton(lab("ann")), lab("cat").getTargets(lab("ownedBy")));
	}
}

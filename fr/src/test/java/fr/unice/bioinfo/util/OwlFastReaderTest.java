/*
 * Tests OwlFastReader by running its main twice on one copy of lab.owl, and by parsing lab.rdf and
 * inverses.owl directly. After each run a new session reads the rows back. Comparing the row
 * summaries of the two runs shows that re-importing stores nothing new, while the dump file grows
 * by the same number of lines. The remaining assertions check inverses, transitivity, literal
 * values, types, superclasses and reified statements, each of which must hold in its reifier's
 * context.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;

/**
 * OwlFastReader, which writes the tables by its own SQL.
 */
public class OwlFastReaderTest extends LabData {

	public void testMainImportsTheFileOnce() throws Exception {
		File out = File.createTempFile("lab", ".out"), counter = File.createTempFile("lab", ".count");
		out.deleteOnExit();
		counter.deleteOnExit();
		// The reader takes a URL, hence the "file:" prefix on the copied path.
		System.setProperty("OWL_FILE", "file:" + copy("/lab.owl").getPath());
		System.setProperty("OUT_FILE", out.getPath());
		System.setProperty("COUNTER_FILE", counter.getPath());
		OwlFastReader.main(new String[0]);
		newSession();
		// The row summary after the first run is the baseline that the second run must leave
		// unchanged.
		String rows = rows();
		int dumped = lines(out);
		OwlFastReader.main(new String[0]);
		newSession();
		assertEquals("a second import adds nothing", rows, rows());
		// The second run appends as many dump lines as the first, for a total of twice the first
		// count.
		assertEquals("the dump is appended to", 2 * dumped, lines(out));
		BufferedReader in = new BufferedReader(new FileReader(counter));
		// After both runs, the first line of the counter file must be exactly "49".
		assertEquals("49", in.readLine());
		in.close();

		Resource myc = lab("myc"), mycP = lab("mycP");
		assertEquals(Collections.singleton(mycP), myc.getTargets(lab("encodes")));
		assertEquals(Collections.singleton(myc), mycP.getTargets(lab("encodedBy")));
		assertEquals(lab("encodes"), lab("encodedBy").getInverse());
		// bindsTo must come back as its own inverse.
		assertEquals(lab("bindsTo"), lab("bindsTo").getInverse());
		assertTrue(lab("partOf").isTransitive());
		assertEquals(Collections.singleton(new StringValue("MYC")), myc.getTargets(lab("symbol")));
		assertTrue(myc.getResourceTypes().contains(lab("Oncogene")));
		assertTrue(lab("Gene").getTargets(rf.getSuperClassProperty()).contains(lab("Oncogene")));

		assertEquals("each reified statement holds in the context of its reifier", Collections.singleton(lab("tert")),
			myc.getTargets(lab("activates"), Expression.eq(lab("source"), new StringValue("paper1"))));
		// Both reified statements are checked, each under its own "source" value, paper1 and
		// paper2.
		assertEquals(Collections.singleton(mycP),
			lab("maxP").getTargets(lab("bindsTo"), Expression.eq(lab("source"), new StringValue("paper2"))));
		// The reifier claim1 must be stored as exactly one resource.
		assertEquals(1, count("select count(*) from resource where acc=?", new String[] {lab + "claim1"}));
	}

	/**
	 * A predicate met first in a statement gets a generated inverse, which is no named property.
	 */
	public void testGeneratedInverse() throws Exception {
		new OwlFastReader().parse("file:" + copy("/lab.rdf").getPath(), false);
		// The session is closed after the parse, so the reads below start fresh.
		HibernateUtil.closeSession();
		Resource generated = lab("locatedOn").getInverse();
		// The generated inverse is named as the property's accession plus "INT", here
		// locatedOnINT.
		assertEquals(lab + "locatedOnINT", generated.getAcc());
		assertFalse(generated.isNamedProperty());
		Resource place = (Resource) lab("myc").getTarget(lab("locatedOn"));
		// The blank node that myc is located on must point back to myc through the generated
		// inverse.
		assertEquals(Collections.singleton(lab("myc")), place.getTargets(generated));
		assertEquals(Collections.singleton(new StringValue("8")), place.getTargets(lab("chromosome")));
	}

	/**
	 * An owl:inverseOf whose one side is not typed as a property: the statements mirror through it.
	 */
	public void testDeclaredInverses() throws Exception {
		new OwlFastReader().parse("file:" + copy("/inverses.owl").getPath(), false);
		HibernateUtil.closeSession();
		// Each statement must be stored exactly once, whether direct or mirrored through the
		// declared inverse.
		assertEquals(1, stored("cat", "livesIn", "house"));
		assertEquals(1, stored("cat", "ownedBy", "ann"));
	}
}

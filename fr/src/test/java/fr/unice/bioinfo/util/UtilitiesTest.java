/*
 * Checks the string helpers of Conversion, line reading with Io, and that each LSID built by
 * OwlUtil resolves back to its database in Databases.
 */
package fr.unice.bioinfo.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import junit.framework.TestCase;

public class UtilitiesTest extends TestCase {

	public void testConversion() {
		// Pieces are trimmed, and an empty piece is kept: "a; ;b" gives a, "" and b.
		assertEquals(Arrays.asList(new String[] {"a", "", "b"}), Conversion.stringToList("a; ;b", ";"));
		assertEquals(2, Conversion.stringToSet("a;b;a", ";").size());
		// & and < are escaped, while > is left as it is.
		assertEquals("a &amp;&lt;b>", Conversion.encodeInXML("a &<b>"));
	}

	public void testIoReadsLines() throws Exception {
		File file = File.createTempFile("allonto-io", ".txt");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("first\nsecond\n");
		writer.close();
		BufferedReader in = Io.initReader(file.getPath());
		assertEquals("first", Io.readNextImportStmt(in, file.getPath()));
		assertEquals("second", Io.readNextImportStmt(in, file.getPath()));
		// After the last line, null is returned.
		assertNull(Io.readNextImportStmt(in, file.getPath()));
	}

	/**
	 * Every database OwlUtil names an LSID for is in databases.txt, under the LSID's namespace, which
	 * getInfoFromURI finds from the LSID.
	 */
	public void testDatabasesKnowTheLsidNamespaces() {
		Databases databases = new Databases();
		String[] names = {"FB", "EMBL", "Uniprot_SWISSPROT", "UniGene", "EntrezGene", "AFFY_Drosophila_2", "Interpro"};
		for (int i = 0; i < names.length; i++) {
			DatabaseInfo info = databases.getInfo(names[i]);
			assertNotNull(names[i], info);
			// An LSID is the database's namespace followed by the key, e.g. the namespace plus
			// "K1".
			assertEquals(info.getNameSpace() + "K1", OwlUtil.getLSID(names[i], "K1"));
			// getInfoFromURI must find the same database from the LSID alone.
			assertEquals(info.getNameSpace(), databases.getInfoFromURI(OwlUtil.getLSID(names[i], "K1")).getNameSpace());
		}
		// An empty key gives no LSID.
		assertNull(OwlUtil.getLSID("EMBL", ""));
		assertNull(databases.getInfo("unknown"));
	}
}

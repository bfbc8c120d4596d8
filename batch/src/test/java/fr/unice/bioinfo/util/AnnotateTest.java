/*
 * Imports transcripts.owl, points Annotate at the same database through system properties, gives
 * it a list of identifiers on standard input and collects what it logs through a log4j appender on
 * its logger. The test parses the group messages back into sets of accessions and compares them as
 * a set of sets, so neither the order of the groups nor the order within a group matters. It also
 * checks the messages that start with "database guessed =" and "localized ".
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.batch.ImportOwlModel;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Annotate on the transcripts of transcripts.owl, imported by ImportOwlModel: identifiers on
 * stdin, the groups read from its log.
 */
public class AnnotateTest extends TestCase {

	private static final String TR = "urn:lsid:ensembl.org:drosophila_transcript:";

	public void testGroupsOfImportedTranscripts() throws Exception {
		HibernateUtil.createDefaultSession();
		new ImportOwlModel().parse(getClass().getResource("/transcripts.owl").toString(), false);
		// The import session is closed before Annotate runs; the driver, the url that Hibernate
		// uses and the account are then given to Annotate as system properties.
		HibernateUtil.closeSession();

		System.setProperty("driverClassName", "com.mysql.jdbc.Driver");
		System.setProperty("url", System.getProperty("hibernate.connection.url"));
		System.setProperty("name", "allonto");
		System.setProperty("password", "allonto");
		// Covers a comment line, an identifier followed by a tab and extra text, one followed by a
		// space, two bare ones, and FBtr7999999, which appears in none of the expected groups.
		System.setIn(new ByteArrayInputStream(("# transcripts of interest\nFBtr7000001\tprobe 7000001_at\n"
			+ "FBtr7000002 also in flybase\nFBtr7000004\nFBtr7000005\nFBtr7999999\n").getBytes()));
		final List messages = new ArrayList();
		// Keeps every rendered message; requiresLayout returns false, so log4j calls append
		// without any layout being configured.
		Logger.getLogger(Annotate.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				messages.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		Annotate.main(new String[0]);

		Set groups = new HashSet();
		String guessed = null, localized = null;
		for (Iterator it = messages.iterator(); it.hasNext();) {
			String message = (String) it.next();
			if (message.startsWith("database guessed =")) {
				guessed = message;
			} else if (message.startsWith("localized ")) {
				localized = message;
			} else if (message.startsWith("group#") && message.indexOf("7000") > 0) {
				String list = message.substring(message.indexOf('[') + 1, message.length() - 1);
				// Splitting on ", " expects the members to be logged in the format of a List's
				// toString.
				groups.add(new HashSet(Arrays.asList(list.split(", "))));
			}
		}
		assertTrue(guessed, guessed.startsWith("database guessed =-1_" + TR + "in "));
		// Four of the five identifiers in the input end up localized.
		assertTrue(localized, localized.startsWith("localized 4 nodes"));
		Set expected = new HashSet();
		expected.add(new HashSet(Arrays.asList(new String[] {TR + "FBtr7000001", TR + "FBtr7000002",
			"urn:lsid:affymetrix.com:probeset.drosophila-genome-2.0:7000001_at",
			"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-transcript:FBtr7000002"})));
		// FBtr7000003 is not in the input, yet it belongs to the same group as FBtr7000004.
		expected.add(new HashSet(Arrays.asList(new String[] {TR + "FBtr7000003", TR + "FBtr7000004",
			"urn:lsid:uniprot.org.lsid.biopathways.org:flybase:FBgn7000003",
			"urn:lsid:ensembl.org:drosophila_translation:FBpp7000004",
			"urn:lsid:uniprot.org.lsid.biopathways.org:uniprot:Q7000004"})));
		expected.add(new HashSet(Arrays.asList(new String[] {TR + "FBtr7000005"})));
		assertEquals(expected, groups);
	}
}

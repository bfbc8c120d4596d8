package fr.unice.bioinfo.util;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import junit.framework.TestCase;

public class SearchCommonPropertiesFromProteinsListTest extends TestCase {

	private static final String P = ProteinData.UNIPROT;

	/**
	 * ERBB2, GRB7 and GRB2 against the 7 human proteins: the same ANNOT lines when the counts are
	 * computed from SPECIE (and written to REF_FILE) and when they are read from REF_FILE.
	 */
	public void testAnnotationsFromSpecieAndFromReferenceFile() throws Exception {
		ProteinData.load();
		File ref = File.createTempFile("reference", ".txt");
		ref.delete();
		File out = File.createTempFile("annotations", ".txt");
		System.setProperty("REF_FILE", ref.getPath());
		System.setProperty("OUT", out.getPath());
		String input = "NODE=" + P + "P04626\nNODE=" + P + "Q14451\nNODE=" + P + "P62993\nSPECIE=urn:lsid:uniprot.org:taxonomy:9606\n";

		ProteinData.run(SearchCommonPropertiesFromProteinsList.class, input);
		assertTrue(ref.exists());
		List fromSpecie = Files.readAllLines(out.toPath());
		ProteinData.run(SearchCommonPropertiesFromProteinsList.class, input);
		assertEquals(fromSpecie, Files.readAllLines(out.toPath()));

		assertTrue(fromSpecie.contains("NODE=" + P + "Q14451"));
		assertAnnot(fromSpecie, "classifiedWith,urn:lsid:uniprot.org:interpro:IPR000980", 2, 3);
		// GRB7 and GRB2 through the superclass of their class
		assertAnnot(fromSpecie, "classifiedWith,urn:lsid:uniprot.org:go:0005515", 3, 5);
		// the keyword sameAs the superclass of ERBB2's class
		assertAnnot(fromSpecie, "classifiedWith,urn:lsid:uniprot.org:keywords:418", 1, 3);
		// a literal, through entrezgene then pubmed
		assertAnnot(fromSpecie, "pubmedAnnotation,\"10490623\"", 3, 3);
		ref.delete();
		out.delete();
	}

	/**
	 * Without OUT the run stops and says so.
	 */
	public void testWithoutOut() throws Exception {
		ProteinData.load();
		Process run = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
			"-Dhibernate.connection.url=" + System.getProperty("hibernate.connection.url"), SearchCommonPropertiesFromProteinsList.class.getName()})
			.redirectErrorStream(true).start();
		run.getOutputStream().write(("NODE=" + P + "P04626\nNODE=" + P + "Q14451\nSPECIE=urn:lsid:uniprot.org:taxonomy:9606\n").getBytes("UTF-8"));
		run.getOutputStream().close();
		String out = new Scanner(run.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, 1, run.waitFor());
		assertTrue(out, out.contains("an output file must be specified (OUT)"));
	}

	/**
	 * The line of the target gives P(X >= k) and P(X <= k), X binomial on the 3 nodes with the
	 * proportion of annotated proteins in the population.
	 */
	private static void assertAnnot(List lines, String target, int k, int annotated) {
		for (Iterator it = lines.iterator(); it.hasNext();) {
			String line = (String) it.next();
			if (line.startsWith("ANNOT=" + target + ",")) {
				String[] fields = line.substring(6).split(",");
				double p = annotated / 7.0;
				assertEquals("(" + k + "/" + annotated + ")", fields[4]);
				assertEquals(tail(k, p), Double.parseDouble(fields[2]), 1e-12);
				assertEquals(1 - tail(k + 1, p), Double.parseDouble(fields[3]), 1e-12);
				return;
			}
		}
		fail("no line for " + target);
	}

	private static double tail(int k, double p) {
		double sum = 0, choose = 1;
		for (int i = 0; i <= 3; i++) {
			if (i >= k) {
				sum += choose * Math.pow(p, i) * Math.pow(1 - p, 3 - i);
			}
			choose = choose * (3 - i) / (i + 1);
		}
		return sum;
	}
}

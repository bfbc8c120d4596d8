package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.batch.ImportOwlModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

/**
 * The test store of the graph and display tools: proteins.owl imported by ImportOwlModel; runs a
 * program's main on a standard input, headless.
 */
class ProteinData {

	static final String UNIPROT = "urn:lsid:uniprot.org:uniprot:";

	static void load() throws Exception {
		System.setProperty("java.awt.headless", "true");
		HibernateUtil.createDefaultSession();
		new ImportOwlModel().parse(ProteinData.class.getResource("/proteins.owl").toString(), false);
		HibernateUtil.closeSession();
	}

	/**
	 * The standard output of the program, without the traces of its labels.
	 */
	static String run(Class program, String stdin) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes("UTF-8")));
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			program.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {new String[0]});
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString("UTF-8").replaceAll("generated label for .*\n", "");
	}

	static int id(String acc) throws Exception {
		return AllontoFactory.getResourceFactory().getResource(acc).getId();
	}

	static String edge(String from, String arrow, String to) throws Exception {
		return id(from) + " " + arrow + " " + id(to) + ";\n";
	}

	/**
	 * True when Graphviz's dot reads the text without error.
	 */
	static boolean dotAccepts(String graph) throws Exception {
		Process dot = new ProcessBuilder(new String[] {"dot", "-Tcanon", "-o", "/dev/null"})
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		OutputStream stdin = dot.getOutputStream();
		stdin.write(graph.getBytes("UTF-8"));
		stdin.close();
		return dot.waitFor() == 0;
	}
}

package unit.src.lubm;

import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.batch.ImportOwlModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

/**
 * LUBMBench's main on the database lubm1 (made by ./setup-db.sh lubm1, reached as root with an
 * empty password), filled here with university0.owl.
 */
public class LUBMBenchTest extends TestCase {

	public void testQueriesAnswerAsTheFileSays() throws Exception {
		new LUBMBench();
		HibernateUtil.createDefaultSession();
		new ImportOwlModel().parse(getClass().getResource("/university0.owl").toString(), false);
		HibernateUtil.closeSession();

		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			LUBMBench.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// JUnit runs the queries in any order
		Integer[] counts = new Integer[16];
		Matcher m = Pattern.compile("testLUBM(\\d+) .*\\s+(\\d+) result\\(s\\) found").matcher(out.toString("UTF-8"));
		while (m.find()) {
			counts[Integer.parseInt(m.group(1)) - 1] = Integer.valueOf(m.group(2));
		}
		// query 16 counts the named properties of the stored arcs
		assertEquals(Arrays.asList(new Integer[] {1, 1, 2, 2, 6, 4, 4, 3, 2, 2, 1, 1, 2, 2, 1, 23}), Arrays.asList(counts));
	}
}

/*
 * Runs TestCache.main with standard output captured and checks that both of its timing lines were
 * printed.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class TestCacheTest extends TestCase {

	public void testMainFillsAndReadsTheCache() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			TestCache.main(new String[0]);
		} finally {
			// Restoring stdout in finally keeps later tests printing even if main throws.
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.indexOf("time to query 1000 elements=") >= 0);
		assertTrue(printed, printed.indexOf("time to query elements 1=") >= 0);
	}
}

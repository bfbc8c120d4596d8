package fr.unice.bioinfo.examples;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;

/**
 * The Ensembl example programs on the stand-in database (stubs/ensembl/load.sh) and the small
 * genome of src/test/resources/ensembl, where genes 31 to 37 (2q11) are co-expressed.
 */
public class EnsemblExamplesTest extends TestCase {
    static final String DATA = "src/test/resources/ensembl/";
    static final Set PLANTED = new TreeSet();
    static final Map PRINTED = new HashMap(); // program -> its standard output (one run each)

    static {
        for (int n = 31; n <= 37; n++) PLANTED.add("ENSG000000000" + n);
        System.setProperty("ENSEMBLHOST", "localhost");
        if (System.getProperty("ENSEMBLDB") == null) System.setProperty("ENSEMBLDB", "ensembl_standin_core");
        System.setProperty("IMAGE2UNIGENE", DATA + "image2unigene.txt");
        System.setProperty("IMAGE2UNIPROT", DATA + "image2uniprot.txt");
    }

    /** Runs a program once as a user would (its IN, OUT and standard input) and returns what it printed. */
    static String run(String program, String in, String stdin) throws Exception {
        if (PRINTED.containsKey(program)) return (String) PRINTED.get(program);
        System.setProperty("IN", DATA + in);
        System.setProperty("OUT", "target/" + program + ".out");
        InputStream stdinBefore = System.in;
        PrintStream stdoutBefore = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            if (stdin != null) System.setIn(new FileInputStream(DATA + stdin));
            System.setOut(new PrintStream(printed, true));
            Class.forName("fr.unice.bioinfo.examples." + program).getMethod("main", new Class[] {String[].class})
                    .invoke(null, new Object[] {new String[0]});
        } finally {
            System.setIn(stdinBefore);
            System.setOut(stdoutBefore);
        }
        PRINTED.put(program, printed.toString());
        return printed.toString();
    }

    static String runColocalisations() throws Exception {
        return run("ComputeColocalisations", "expr-embl.txt", "expr-embl.txt");
    }

    static String runPollack(String program) throws Exception {
        return run(program, "image2unigene.txt", "expr-image.txt");
    }

    /** The reports starting with header: {pValue or null, set of the gene ids listed under it}. */
    static List reports(String printed, String header) {
        List reports = new ArrayList();
        Set members = null;
        String[] lines = printed.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(header)) {
                members = new TreeSet();
                int p = lines[i].indexOf("pValue"); // none in the SUMMARY of the fused groups
                reports.add(new Object[] {p < 0 ? null : Double.valueOf(lines[i].substring(p + 6).replaceAll("[ =]", "")), members});
            } else if (members != null && lines[i].startsWith("ENSG")) {
                members.add(lines[i].split(" ")[0]);
            } else {
                members = null;
            }
        }
        return reports;
    }

    static void assertAllPlanted(String printed, String header) {
        List reports = reports(printed, header);
        assertFalse(reports.isEmpty());
        for (int i = 0; i < reports.size(); i++) {
            assertEquals(PLANTED, ((Object[]) reports.get(i))[1]);
        }
    }

    public void testProteinLocations2owl() throws Exception {
        run("EnsemblProteinLocations2owl", "", null);
        Model model = ModelFactory.createDefaultModel();
        model.read(new FileInputStream("target/EnsemblProteinLocations2owl.out"), null);
        String ns = "urn:lsid:uniprot.org:";
        Property start = model.createProperty(ns + "ontology:startpos");
        // 60 genes: 3 with a TrEMBL accession only and 2 without UniProt accession are left out
        assertEquals(55, model.listSubjectsWithProperty(start).toList().size());
        Resource protein = model.getResource(ns + "uniprot:P10032");
        assertEquals(ns + "chromosome:2", protein.getProperty(model.createProperty(ns + "ontology:chrom")).getResource().getURI());
        assertEquals("870000", protein.getProperty(start).getString());
        assertEquals("903408", protein.getProperty(model.createProperty(ns + "ontology:endpos")).getString());
        assertEquals(ns + "strand:-1", protein.getProperty(model.createProperty(ns + "ontology:strand")).getResource().getURI());
        assertFalse(model.getResource(ns + "uniprot:Q9A010").listProperties().hasNext());
    }

    public void testTransformIdInExpressionFile() throws Exception {
        run("TransformIdInExpressionFile", "expr-ensembl.txt", null);
        BufferedReader out = new BufferedReader(new FileReader("target/TransformIdInExpressionFile.out"));
        // the header, a TrEMBL-only gene, a gene without UniProt, an unknown gene and a line without tab go
        assertEquals("urn:lsid:uniprot.org:uniprot:P10031\t2.5\t7.1", out.readLine());
        assertEquals("urn:lsid:uniprot.org:uniprot:P10046\t0.8\t1.9", out.readLine());
        assertNull(out.readLine());
        out.close();
    }

    /** An IN file that cannot be opened ends the run with its message, not with a NullPointerException. */
    public void testTransformIdMissingInput() throws Exception {
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DENSEMBLHOST=localhost", "-DENSEMBLDB=" + System.getProperty("ENSEMBLDB"), "-DIN=" + DATA + "missing.txt",
                "-DOUT=target/missing.out", TransformIdInExpressionFile.class.getName()).redirectErrorStream(true).start();
        String printed = new Scanner(run.getInputStream()).useDelimiter("\\A").next();
        assertEquals(1, run.waitFor());
        assertTrue(printed, printed.indexOf("Cannot read inFile=") >= 0 && printed.indexOf("NullPointerException") < 0);
    }

    /** Every group reported is the planted one: neighbours on its chromosome, found by their EMBL accessions. */
    public void testComputeColocalisations() throws Exception {
        assertAllPlanted(runColocalisations(), "Found group");
    }

    /**
     * The planted group (gene 38, mapped through UniProt, is beside it) is the group each form reports;
     * ComputeColocalisationsPollack reports it with the p-value of the window of its seven genes
     * alone, all seven of them ranked first: (7/60)^7.
     */
    public void testPollackGroups() throws Exception {
        String pollack = runPollack("ComputeColocalisationsPollack");
        assertAllPlanted(pollack, "found group of");
        List best = reports(pollack, "found group of 7 members with");
        for (int i = 0; i < best.size(); i++) {
            assertEquals(Math.pow(7 / 60.0, 7), ((Double) ((Object[]) best.get(i))[0]).doubleValue(), 1e-15);
        }
        assertAllPlanted(runPollack("ComputeColocalisationsPollackBak2"), "Found group");
        List reports = reports(runPollack("CopyOfComputeColocalisationsPollackBak"), "Found group");
        for (int i = 0; i < reports.size(); i++) {
            Object[] report = (Object[]) reports.get(i);
            assertEquals(((Double) report[0]).doubleValue() < 1e-6, PLANTED.equals(report[1]));
        }
    }

    /** Each window printed has the binomial tail P(X >= k), X ~ B(n, proba), as its p-value. */
    public void testBinomialTailOfWindow() throws Exception {
        String printed = runColocalisations() + runPollack("ComputeColocalisationsPollack")
                + runPollack("ComputeColocalisationsPollackBak2") + runPollack("CopyOfComputeColocalisationsPollackBak");
        Matcher window = Pattern.compile("k=(\\d+), n=(\\d+), proba=([\\d.]+)/([\\d.]+), pvalue=(\\S+)").matcher(printed);
        Set kinds = new TreeSet();
        while (window.find()) {
            int k = Integer.parseInt(window.group(1)), n = Integer.parseInt(window.group(2));
            double p = Double.parseDouble(window.group(3)) / Double.parseDouble(window.group(4));
            double tail = 0;
            for (int x = k; x <= n; x++) {
                double term = Math.pow(p, x) * Math.pow(1 - p, n - x);
                for (int j = 1; j <= x; j++) term = term * (n - x + j) / j;
                tail += term;
            }
            assertEquals(window.group(), tail, Double.parseDouble(window.group(5)), tail * 1e-9);
            kinds.add(k + "/" + n);
        }
        assertTrue(kinds.toString(), kinds.contains("3/5") && kinds.contains("7/13") && kinds.contains("6/6"));
    }
}

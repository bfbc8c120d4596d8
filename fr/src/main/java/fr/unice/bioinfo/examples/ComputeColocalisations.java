/*
 * Looks for groups of genes that lie near each other on a chromosome and also rank close together
 * in an expression table. It loads Ensembl gene positions and EMBL-accession-to-gene links over
 * MySQL, then reads a tab-separated matrix from standard input whose first column holds
 * accessions. For each expression column the rows are ranked by falling value, and search walks
 * that ranking, checking each gene's genomic neighbours and printing groups whose binomial p-value
 * is below a fixed cutoff. The accession map is a static field filled by doIt before any search
 * call reads it.
 */
package fr.unice.bioinfo.examples;

import cern.jet.stat.Probability;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputeColocalisations {
    private static Log log = LogFactory.getLog( ComputeColocalisations.class );

    static String driverName = "com.mysql.jdbc.Driver";
    /**
     * Schema name placed at the end of the JDBC URL built in initEnsemblConnection.
     */
    static String ensemblDBName = System.getProperty("ENSEMBLDB");
    static String outputFile = System.getProperty("OUT");
    static String inputFile = System.getProperty("IN");

    /**
     * search uses both directions: get turns a ranked accession into a gene id, and getKey turns a
     * neighbouring gene id back into the accession that appears in the ranking.
     */
    static BidiMap geneAcc2geneId /* embl accession number, ensembl id */ ;

    public static void main(String[] args) {
        (new ComputeColocalisations()).doIt();
    }

    private void doIt() {
        Connection conEnsembl = initEnsemblConnection();

        log.info("load gene info");
        List geneInfoList = new ArrayList();
        try {
            Statement stmt = conEnsembl.createStatement();
            String query = "SELECT gene_stable_id.stable_id, seq_region.name, gene.seq_region_start, gene.seq_region_end, gene.seq_region_strand FROM gene_stable_id INNER JOIN gene using (gene_id) INNER JOIN seq_region USING (seq_region_id)";
            ResultSet rs = stmt.executeQuery(query);
            log.info("Query executed");
            while (rs.next()) {
                GeneInfo gi = new GeneInfo();
                gi.geneId = rs.getString("gene_stable_id.stable_id");
                gi.chromosome = rs.getString("seq_region.name");
                gi.startPos = rs.getLong("gene.seq_region_start");
                gi.endPos = rs.getLong("gene.seq_region_end");
                gi.strand = rs.getString("gene.seq_region_strand");
                geneInfoList.add(gi);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Error while the retrieving of ensembl genes");
            System.exit(1);
        }

        // Genes end up grouped by chromosome name in string order (so "10" sorts before "2"), and
        // within a chromosome by falling start position; search relies on neighbours in this list
        // being genomic neighbours.
        Collections.sort(geneInfoList, new CompGi());

        // Built in the same order as geneInfoList, so the index indexOf finds here is also the
        // gene's index in geneInfoList.
        List geneList = new ArrayList();
        Iterator geneInfoList_it = geneInfoList.iterator();
        while (geneInfoList_it.hasNext()) {
            GeneInfo gi = (GeneInfo) geneInfoList_it.next();
            geneList.add(gi.geneId);
        }

        geneAcc2geneId = new TreeBidiMap();
        try {
            Statement stmt = conEnsembl.createStatement();
            String query = "SELECT xref.dbprimary_acc, gene_stable_id.stable_id FROM translation INNER JOIN transcript USING (transcript_id)  INNER JOIN gene_stable_id using (gene_id) inner join gene using (gene_id) INNER JOIN seq_region USING (seq_region_id) LEFT JOIN object_xref ON object_xref.ensembl_id=translation.translation_id LEFT JOIN xref on xref.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where db_name='embl' and object_xref.ensembl_object_type='Translation'";
            ResultSet rs = stmt.executeQuery(query);
            log.info("Query executed");
            while (rs.next()) {
                String geneAcc = rs.getString("xref.dbprimary_acc");
                String geneId = rs.getString("gene_stable_id.stable_id");
                // A BidiMap keeps keys and values unique: a repeated accession, or another accession
                // of the same gene, replaces the earlier pair, so each gene keeps its last accession.
                geneAcc2geneId.put(geneAcc, geneId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            log.fatal("Error while the retrieving of ensembl genes");
            System.exit(1);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        List expList = new ArrayList();     // list of list
        int nbcolumns = 0;
        try {
            String line = in.readLine();
            // The header's token count, including the accession column, sets the row width; for
            // example, a header with one id column and four samples gives nbcolumns = 5.
            nbcolumns = (new StringTokenizer(line, "\t")).countTokens();

            while ((line = in.readLine()) != null) {
                List aRow = new ArrayList();
                StringTokenizer st = new StringTokenizer(line, "\t");

                // Lines with no tokens are skipped.
                if (!st.hasMoreTokens()) continue;
                String geneId = st.nextToken();
                if (geneId == null || geneId.equals("")) continue;
                aRow.add(geneId);
                while (st.hasMoreTokens()) {
                    double val;
                    try {
                        // Cells that are not numbers count as 0.0.
                        val = Double.parseDouble(st.nextToken());
                    } catch (NumberFormatException e) {
                        val = 0.0;
                    }
                    aRow.add(new Double(val));
                }

                expList.add(aRow);

                // Short rows are padded with 0.0 up to the header width, so CompExpMatrix can read
                // any column; the row was already added above, but the padding still shows because
                // it is the same list object. StringTokenizer merges adjacent tabs, so an empty
                // cell shifts later values one column to the left.
                while (aRow.size() < nbcolumns)   // jusqu'aux colonnes des gènes nuls  pour que les lignes soient de même longueur
                    aRow.add(new Double(0.0));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Column 0 holds the accession, so sample columns start at 1; each sort reorders expList
        // in place, and because Collections.sort is stable, tied values keep the order left by the
        // previous column.
        for (int i = 1; i < nbcolumns; i++) {   // on commence à la premiere colonne
            System.out.println("searching in column number " + i);

            Collections.sort(expList, new CompExpMatrix(i));
            List expGeneList = new ArrayList();
            Iterator expList_it = expList.iterator();
            while (expList_it.hasNext()) {
                expGeneList.add(((List) expList_it.next()).get(0));
            }

            // An accession's index in expGeneList is its rank: 0 is the highest value in column i.
            search(expGeneList, geneInfoList, geneList);
        }

        PrintWriter out = null;
        try {
            // Passing false truncates any existing file.
            out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
        } catch (IOException ioe) {
            log.fatal("Cannot create outputFile=" + outputFile);
            System.exit(1);
        }
        out.flush();
        out.close();
    }

    private void search(List expList, List infoList, List indexList) {
        for (int i = 0; i < expList.size(); i++) {
            Object geneAtRankI = expList.get(i);

            // Accessions without an Ensembl gene are reported and skipped.
            Object geneId = geneAcc2geneId.get(geneAtRankI);
            if (geneId == null) {
                System.out.println("not found=" + geneAtRankI);
                continue;
            }
            System.out.println("found : " + geneAtRankI + "=" + geneId);
            int posOfGeneI = indexList.indexOf(geneId);
            if (posOfGeneI == -1) continue;

            String refChrom = ((GeneInfo) infoList.get(posOfGeneI)).chromosome;
            String refStrand = ((GeneInfo) infoList.get(posOfGeneI)).strand;

            int minRank = i;
            int maxRank = i;
            int searchSize = 100;
            int matchSize = 500;
            int nbGenes = 0, nbGenesOk = 0;
            List genesList = new ArrayList();

            // Scans up to 100 positions on each side of the gene in genomic order, clipped to the
            // ends of the list; only genes on the same chromosome count.
            for (int j = Math.max(0, posOfGeneI - searchSize);
                 j <= Math.min(indexList.size() - 1, posOfGeneI + searchSize); j++) {
                GeneInfo gi = (GeneInfo) infoList.get(j);
                if (gi.chromosome.equals(refChrom)) {
                    Object gene = gi.geneId;
                    // Neighbours with no accession in the ranking get rank -1 and are ignored;
                    // indexOf is a linear scan of the ranking for each neighbour.
                    int rank = expList.indexOf(geneAcc2geneId.getKey(gene));
                    if (rank == -1) continue;
                    nbGenes++;
                    // A neighbour matches when its rank lies fewer than 500 places from rank i;
                    // the reference gene itself falls inside the window with rank i, so it always
                    // counts in k.
                    if (Math.abs(i - rank) < matchSize) {
                        genesList.add(gene);
                        maxRank = Math.max(maxRank, rank);
                        minRank = Math.min(minRank, rank);
                        nbGenesOk++;
                    }
                }
            }

            int k = nbGenesOk;
            if (k >= 3) {
                // n is the span of ranks the matches cover: matches at ranks 10, 40 and 250 give n
                // = 241.
                int n = maxRank - minRank + 1;
                int popSize = indexList.size();
                // Chance that a given gene is a ranked neighbour; for example, 150 neighbours out
                // of 20000 genes give 0.0075.
                double proba = ((double) nbGenes / popSize);

                // Colt's binomialComplemented(k-1, n, p) sums the terms from k to n, giving the
                // probability of at least k matches among n ranks.
                double moreThanKProb = Probability.binomialComplemented(k - 1, n, proba);

                System.out.println("k=" + k + ", n=" + n + ", proba=" + nbGenes + "/" + popSize + ", pvalue=" + moreThanKProb);

                // Only groups with a p-value below 1e-5 are printed, together with their member
                // genes.
                if (moreThanKProb < 0.00001) {
                    System.out.println("Found group with pValue = " + moreThanKProb);
                    Iterator genesList_it = genesList.iterator();
                    while (genesList_it.hasNext()) {
                        System.out.println(genesList_it.next());
                    }
                    System.out.println("");
                }
            }
        }
    }

    private Connection initEnsemblConnection() {
        try {
            Class.forName(driverName);
        } catch (ClassNotFoundException e) {
            log.fatal("Driver not found : " + driverName);
            System.exit(1);
        }

        try {
            // The host comes from the ENSEMBLHOST property, or the default shown, and the login
            // uses the anonymous account with an empty password.
            return DriverManager.getConnection("jdbc:mysql://" + System.getProperty("ENSEMBLHOST", "ensembldb.ensembl.org") + "/" + ensemblDBName, "anonymous", "");
        } catch (SQLException e) {
            log.fatal("Unable to establish a connection with Ensembl");
            System.exit(1);
        }
        return null;
    }

    private class CompGi implements Comparator {
        public int compare(Object o1, Object o2) {
            String chr1 = ((GeneInfo) o1).chromosome;
            String chr2 = ((GeneInfo) o2).chromosome;

            // Chromosome names are compared as text, and positions in falling order: a gene
            // starting at 5000 comes before one starting at 1200.
            if (!chr1.equals(chr2)) {
                return chr1.compareTo(chr2);
            } else {
                double start1 = ((GeneInfo) o1).startPos;
                double start2 = ((GeneInfo) o2).startPos;
                if (start1 > start2) return -1;
                if (start1 == start2) return 0;
                else return 1;
            }
        }
    }

    private class CompExpMatrix implements Comparator {
        int colNumber;

        public CompExpMatrix(int columnNumber) {
            colNumber = columnNumber;
        }

        public int compare(Object o1, Object o2) {
            double exp1 = ((Double) ((List) o1).get(colNumber)).doubleValue();
            double exp2 = ((Double) ((List) o2).get(colNumber)).doubleValue();
            // The order is descending, so the highest value in the chosen column sorts first.
            if (exp1 > exp2) return -1;
            if (exp1 == exp2) return 0;
            else return 1;
        }
    }

    private class GeneInfo {
        String geneId;
        String chromosome;
        long startPos;
        long endPos;
        String strand;
    }
}

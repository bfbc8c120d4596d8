/*
 * Finds groups of genes that lie next to each other on a chromosome and also sit close together in
 * the ranking of one column of an expression matrix. It reports each group whose binomial p-value
 * is below 1e-6. doIt loads Ensembl genes and sorts them by chromosome and descending start. It
 * then fills the two static bidirectional maps that link clone ids to unigene accessions and on to
 * gene stable ids. Next it reads the matrix from standard input, sorts the rows on a column and
 * passes the resulting clone ranking to search. search reads those static maps and prints its
 * results to standard output.
 */
package fr.unice.bioinfo.examples;

import cern.jet.stat.Probability;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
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

public class ComputeColocalisationsPollackBak2 {

	static private Log		log		= LogFactory.getLog(ComputeColocalisationsPollackBak2.class);

	/**
	 * Loaded by name in initEnsemblConnection before the connection is opened.
	 */
	static String			driverName	= "com.mysql.jdbc.Driver";															//$NON-NLS-1$

	/**
	 * These are null when the system property is not set; IN and OUT are file paths.
	 */
	static String			ensemblDBName	= System.getProperty("ENSEMBLDB");
	static String			outputFile	= System.getProperty("OUT");

	static String			inputFile	= System.getProperty("IN");

	/**
	 * Holds one row of the gene query: a gene, its chromosome and extent, and the karyotype band
	 * that contains it.
	 */
	private class GeneInfo {
		String	geneId;
		String	chromosome;
		long		startPos, endPos;
		String	strand;
		String	band;
	}

	static public void main(String args[]) {
		new ComputeColocalisationsPollackBak2().doIt();
	}

	/**
	 * TreeBidiMap keeps keys and values one-to-one, so a put whose value is already mapped drops
	 * the older key. With several accessions for the same gene, only the last one read is kept.
	 */
	static BidiMap	geneAcc2geneId;
	static BidiMap	cloneId2geneAcc;

	private void doIt() {
		Connection conEnsembl = initEnsemblConnection();

		log.info("load gene info");

		//Loading from ensembl a geneIds ordered by chromosome-position
		List geneInfoList = new ArrayList();
		try {
			Statement stmt = conEnsembl.createStatement();
			// The WHERE clause keeps a gene only when it lies entirely inside a karyotype band of
			// its sequence region.
			String stmtQuery = "SELECT gene_stable_id.stable_id, seq_region.name, gene.seq_region_start, gene.seq_region_end, gene.seq_region_strand, karyotype.band FROM gene_stable_id INNER JOIN gene using (gene_id) INNER JOIN seq_region USING (seq_region_id) INNER JOIN karyotype USING (seq_region_id) where gene.seq_region_start >= karyotype.seq_region_start and gene.seq_region_end <= karyotype.seq_region_end";
			ResultSet rs = stmt.executeQuery(stmtQuery);
			log.info("Query executed");

			while (rs.next()) {
				GeneInfo gi = new GeneInfo();
				gi.geneId = rs.getString("gene_stable_id.stable_id");
				gi.chromosome = rs.getString("seq_region.name");
				gi.startPos = rs.getLong("gene.seq_region_start");
				gi.endPos = rs.getLong("gene.seq_region_end");
				gi.strand = rs.getString("gene.seq_region_strand");
				gi.band = rs.getString("karyotype.band");
				geneInfoList.add(gi);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Error while the retrieving of ensembl genes");
			System.exit(1);
		}
		// geneList is built from the sorted list, so position p in geneList and in geneInfoList is
		// the same gene; search relies on this.
		Collections.sort(geneInfoList, new CompGi());

		//put geneId's in a separte list
		List geneList = new ArrayList();
		Iterator geneInfoList_it = geneInfoList.iterator();
		while (geneInfoList_it.hasNext()) {
			GeneInfo gi = (GeneInfo) geneInfoList_it.next();
			geneList.add(gi.geneId);
		}

		//Loading from ensembl correspondance between geneAcc gene Id
		geneAcc2geneId = new TreeBidiMap();
		try {
			Statement stmt = conEnsembl.createStatement();
			String stmtQuery = "SELECT xref.dbprimary_acc, gene_stable_id.stable_id FROM transcript INNER JOIN gene_stable_id using (gene_id) INNER JOIN object_xref ON object_xref.ensembl_id=transcript.transcript_id INNER JOIN xref on xref.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where external_db.db_name='unigene' and object_xref.ensembl_object_type='Transcript'";
			ResultSet rs = stmt.executeQuery(stmtQuery);
			log.info("Query executed");

			while (rs.next()) {
				String geneAcc = rs.getString("xref.dbprimary_acc");
				String geneId = rs.getString("gene_stable_id.stable_id");
				geneAcc2geneId.put(geneAcc, geneId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Error while the retrieving of ensembl genes");
			System.exit(1);
		}


		//Load file of correspondances between clone id and gene accession
		cloneId2geneAcc = new TreeBidiMap();
		BufferedReader in1 = null;
		try {
			// Each IN line is split at its first tab: the clone id comes before it and the
			// accession after it, for example "123\tHs.45" gives key "123" and value "Hs.45".
			in1 = new BufferedReader(new FileReader(inputFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log.fatal("Cannot read inputFile=" + inputFile);
			System.exit(1);
		}
		try {
			String line1;
			while ((line1 = in1.readLine()) != null) {
				int sep = line1.indexOf('\t');
				if (sep == -1)
					continue;
				String locus = line1.substring(0, sep).trim();
				// substring(sep) still begins with the tab, and trim removes it together with any
				// trailing spaces.
				String remaining = line1.substring(sep).trim();

				cloneId2geneAcc.put(locus, remaining);
			}
			in1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		//read input
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		List expList = new ArrayList();
		int nbcolumns = 0;
		try {
			// The header line only sets nbcolumns. If standard input is empty, line is null and
			// the StringTokenizer constructor throws a NullPointerException.
			String line = in.readLine();
			nbcolumns = new StringTokenizer(line, "\t").countTokens();
			while ((line = in.readLine()) != null) {
				List aRow = new ArrayList();
				StringTokenizer st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens())
					continue;
				String cloneId = st.nextToken();
				if (cloneId.startsWith("IMAGE:")) {
					// "IMAGE:12345" becomes "12345" so that it matches the keys read from the IN
					// file.
					cloneId = cloneId.substring(6);
				}
				if (!st.hasMoreTokens())
					continue;
				// skip the gene description column
				st.nextToken();
				// Each row holds the clone id at index 0 and one Double per remaining field; a
				// value that does not parse is stored as 0.
				aRow.add(cloneId);
				while (st.hasMoreTokens()) {
					double val = 0;
					try {
						val = Double.parseDouble(st.nextToken());
					} catch (NumberFormatException e) {
						val = 0;
					}
					aRow.add(new Double(val));
				}
				expList.add(aRow);
				// The row is padded with zeros up to the header width so that get(i) works for
				// every column index below nbcolumns.
				while (aRow.size() < nbcolumns) {
					aRow.add(new Double(0));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 1; i < nbcolumns; i++) {
			// Only column 47 is searched; every other column is skipped.
			if (i==47) {
			System.out.println("searching in column number " + i);
			//sort the expList according one column
			Collections.sort(expList, new CompExpMatrix(i));

			//Put clone ids in a separate list
			List expGeneList = new ArrayList();
			Iterator expList_it = expList.iterator();
			while (expList_it.hasNext()) {
				expGeneList.add(((List) expList_it.next()).get(0));
			}

			//Run research
			search(expGeneList, geneInfoList, geneList);
			}
		}

		PrintWriter out = null;
		try {
			// Opening with append set to false creates or truncates OUT before it is closed.
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
		} catch (IOException ioe) {
			log.fatal("Cannot create outputFile=" + outputFile);
			System.exit(1);
		}

		out.flush();
		out.close();

	}

	/**
	 * For each ranked clone that maps to a sorted gene, every same-chromosome neighbour j within
	 * 20 positions starts a run. The run grows with k up to 20 positions past the reference gene
	 * and counts genes ranked within 100 of rank_j. Once k reaches the reference gene and the run
	 * has at least 3 such genes, a p-value is computed.
	 */
	private void search(List expList, List infoList, List indexList) {
		//search for consecutive gene in index list, see which one appears in expList
		for (int i = 0; i < expList.size(); i++) {
			Object geneAtRankI = expList.get(i);

			// This follows clone id to accession to gene id and skips the clone wherever a link is
			// missing.
			Object geneAcc = cloneId2geneAcc.get(geneAtRankI);
			if (geneAcc == null)
				continue;

			Object geneId = geneAcc2geneId.get(geneAcc);
			if (geneId == null)
				continue;

			// A linear scan of geneList; -1 means the gene had no band row.
			int posOfGeneI = indexList.indexOf(geneId);
			if (posOfGeneI == -1)
				continue;

			GeneInfo ginfo = (GeneInfo) infoList.get(posOfGeneI);
			String refChrom = ginfo.chromosome;
			String refStrand = ginfo.strand;
			int minRank = i, maxRank = i;		//rank limitrophes
			long minPos = ginfo.startPos, maxPos = ginfo.endPos;				//position limitrophes
			int searchSize = 20;
			int matchSize = 100;
			int nbGenesOk = 0;

			for (int j = Math.max(0, posOfGeneI - searchSize); j <= Math.min(indexList.size() - 2, posOfGeneI + searchSize - 1); j++) {
				GeneInfo gi_j = (GeneInfo) infoList.get(j);
				if (!gi_j.chromosome.equals(refChrom))
					continue;
				Object gene_j = gi_j.geneId;
				// Reverse lookups take the gene back to its accession and then to its clone, whose
				// rank is its index in expList.
				Object theGeneAcc_j = geneAcc2geneId.getKey(gene_j);
				if (theGeneAcc_j == null)
					continue;
				Object theCloneId_j = cloneId2geneAcc.getKey(theGeneAcc_j);
				int rank_j = expList.indexOf(theCloneId_j);
				if (rank_j == -1)
					continue;

				List genesRefList = new ArrayList();
				List genesList = new ArrayList();

				genesRefList.add(gi_j);
				genesList.add(gi_j);

				// Each start j resets the run, overwriting the values set from the reference gene.
				maxRank = rank_j;
				minRank = rank_j;
				minPos = gi_j.startPos;
				maxPos = gi_j.endPos;
				nbGenesOk = 1;

				for (int k = j + 1; k <= Math.min(indexList.size() - 1, posOfGeneI + searchSize); k++) {
					GeneInfo gi_k = (GeneInfo) infoList.get(k);
					if (!gi_k.chromosome.equals(refChrom))
						continue;
					Object gene_k = gi_k.geneId;
					// Every same-chromosome gene in the scanned range is added here, whether or
					// not it is expressed.
					genesRefList.add(gi_k);
					Object theGeneAcc_k = geneAcc2geneId.getKey(gene_k);
					if (theGeneAcc_k == null)
						continue;

					Object theCloneId_k = cloneId2geneAcc.getKey(theGeneAcc_k);

					int rank_k = expList.indexOf(theCloneId_k);
					if (rank_k == -1)
						continue;						//gene not expressed

					// Closeness is always measured against rank_j, the run's first gene, not
					// against the previous match.
					if (Math.abs(rank_j - rank_k) < matchSize) {
						genesList.add(gi_k);
						maxRank = Math.max(maxRank, rank_k);
						minRank = Math.min(minRank, rank_k);

						minPos = Math.min(minPos, gi_k.startPos);
						maxPos = Math.max(maxPos, gi_k.endPos);

						nbGenesOk++;
					}

					if (k < posOfGeneI)
						continue;
					int kValue = nbGenesOk;
					if (kValue < 3)
						continue;
					// n is the rank span of the matched genes; for example, ranks 10, 40 and 95
					// give n = 86.
					int n = maxRank - minRank + 1;
					int popSize = indexList.size();

					// Counts the scanned genes that lie fully inside the genomic span [minPos,
					// maxPos] of the matched genes.
					int nbRefGenes = 0;
					for (Iterator genesRefList_it = genesRefList.iterator(); genesRefList_it.hasNext();) {
						GeneInfo gi = (GeneInfo) genesRefList_it.next();
						if (gi.startPos < minPos || gi.endPos > maxPos)
							continue;
						nbRefGenes++;
					}

					double proba = ((double) nbRefGenes) / popSize;
					// Colt's binomialComplemented(k, n, p) sums terms k+1 to n, so passing kValue
					// - 1 gives P(X >= kValue). For example, kValue=3, n=86 and 5/20000 give
					// p=0.00025.
					double moreThanKProb = Probability.binomialComplemented(kValue - 1, n, proba);

					if (moreThanKProb < 1e-6) {
						System.out.println("k=" + kValue + ", n=" + n + ", proba=" + nbRefGenes + "/" + popSize + ", pvalue=" + moreThanKProb);
						System.out.println("Found group with pValue = " + moreThanKProb);
						for (Iterator genesList_it = genesList.iterator(); genesList_it.hasNext();) {
							GeneInfo gi = (GeneInfo) genesList_it.next();
							System.out.println(gi.geneId + " [" + gi.chromosome + "-" + gi.startPos + ":" + gi.endPos + "] at " + gi.chromosome + gi.band);
						}
						System.out.println("");
					}
				}
			}
		}
	}

	/**
	 * Orders genes by chromosome name as plain strings, so "10" sorts before "2", and then by
	 * descending start position.
	 */
	private class CompGi implements Comparator {
		public int compare(Object o1, Object o2) {
			String chr1 = ((GeneInfo) o1).chromosome;
			String chr2 = ((GeneInfo) o2).chromosome;
			if (!chr1.equals(chr2))
				return chr1.compareTo(chr2);
			double start1 = ((GeneInfo) o1).startPos;
			double start2 = ((GeneInfo) o2).startPos;
			// Descending order
			if (start1 > start2)
				return -1;
			if (start1 == start2)
				return 0;
			return 1;
		}
	}

	/**
	 * Orders matrix rows by descending value in one column; colNumber must be at least 1, because
	 * index 0 holds the String clone id.
	 */
	private class CompExpMatrix implements Comparator {
		int	colNumber;

		public CompExpMatrix(int columnNumber) {
			colNumber = columnNumber;
		}

		public int compare(Object o1, Object o2) {
			double exp1 = (Double) ((List) o1).get(colNumber);
			double exp2 = (Double) ((List) o2).get(colNumber);
			// Descending order
			if (exp1 > exp2)
				return -1;
			if (exp1 == exp2)
				return 0;
			return 1;
		}
	}

	/**
	 * Loads the driver and connects as the anonymous user to the database named by ENSEMBLDB; any
	 * failure ends the program with exit code 1.
	 */
	private Connection initEnsemblConnection() {
		try {
			Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			log.fatal("Driver not found : " + driverName);
			System.exit(1);
		}

		try {
			// The database name comes from the ENSEMBLDB system property and is read from the
			// server named by ENSEMBLHOST, the public Ensembl MySQL server by default.
			return DriverManager.getConnection("jdbc:mysql://" + System.getProperty("ENSEMBLHOST", "ensembldb.ensembl.org") + "/" + ensemblDBName, "anonymous", "");
		} catch (SQLException e) {
			log.fatal("Unable to establish a connection with Ensembl");
			System.exit(1);
			return null;
		}
	}
}

/*
 * Looks for groups of genes that lie close together on a chromosome and also rank close together
 * in one expression column, then prints each group whose binomial tail probability falls below
 * 0.1. doIt loads gene coordinates and karyotype bands from an Ensembl MySQL database and sorts
 * them by chromosome. It builds two bidirectional maps, UniGene accession to Ensembl gene id from
 * the database and clone id to accession from the IN file. It then reads an expression matrix from
 * standard input, sorts its rows by the chosen column and passes the ranked clone ids to search.
 * Both static maps must be filled before search runs, because it walks them in both directions.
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

public class CopyOfComputeColocalisationsPollackBak {
	private static Log log = LogFactory.getLog(CopyOfComputeColocalisationsPollackBak.class);
	
	static String driverName = "com.mysql.jdbc.Driver";
	static String ensemblDBName = System.getProperty("ENSEMBLDB");
	static String outputFile = System.getProperty("OUT");
	
	static String inputFile = System.getProperty("IN");
	/**
	 * Shared by doIt and search; a BidiMap keeps keys and values each unique, so putting a second
	 * accession for a gene already present drops the earlier accession's mapping, leaving one
	 * accession per gene.
	 */
	static BidiMap geneAcc2geneId;
	static BidiMap cloneId2geneAcc;
	
	public static void main(String[] args) {
		new CopyOfComputeColocalisationsPollackBak().doIt();
	}
	
	private void doIt(){
		Connection conEnsembl = initEnsemblConnection();
		
		// Load gene information
		log.info("load gene info");
		List geneInfoList = new ArrayList();
		try {
			Statement stmt = conEnsembl.createStatement();
			// Only genes whose whole span lies inside one karyotype band are returned, each with
			// that band's name; a gene crossing a band boundary is left out.
			String query = "SELECT " +
			"gene_stable_id.stable_id, " +
			"seq_region.name, " +
			"gene.seq_region_start, " +
			"gene.seq_region_end, " +
			"gene.seq_region_strand, " +
			"karyotype.band " +
			"FROM gene_stable_id " +
			"INNER JOIN gene using (gene_id) " +
			"INNER JOIN seq_region USING (seq_region_id) " +
			"INNER JOIN karyotype USING (seq_region_id) " +
			"where gene.seq_region_start >= karyotype.seq_region_start and gene.seq_region_end <= karyotype.seq_region_end";
			
			ResultSet rs = stmt.executeQuery(query);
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
		// geneList is filled in the same sorted order, so an index into geneList is also the index
		// of the matching GeneInfo; search depends on these two lists staying parallel.
		Collections.sort(geneInfoList, new CompGi());
		List geneList = new ArrayList();
		for (Iterator iterator = geneInfoList.iterator(); iterator.hasNext();) {
			GeneInfo gi = (GeneInfo) iterator.next();
			geneList.add(gi.geneId);
		}
		
		// load link unigene->ensembl gene
		geneAcc2geneId = new TreeBidiMap();
		try {
			Statement stmt = conEnsembl.createStatement();
			// Links each UniGene accession attached to a transcript to its gene's stable id; with
			// the BidiMap above, each gene keeps only the last accession read for it.
			String query = "SELECT xref.dbprimary_acc, gene_stable_id.stable_id FROM transcript " +
			"INNER JOIN gene_stable_id using (gene_id) " +
			"INNER JOIN object_xref ON object_xref.ensembl_id=transcript.transcript_id " +
			"INNER JOIN xref on xref.xref_id=object_xref.xref_id " +
			"INNER JOIN external_db USING (external_db_id) " +
			"where external_db.db_name='unigene' and object_xref.ensembl_object_type='Transcript'";
			
			ResultSet rs = stmt.executeQuery(query);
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
		
		// Load link CloneId->gene accession
		cloneId2geneAcc = new TreeBidiMap();
		BufferedReader in1 = null;
		try {
			in1 = new BufferedReader(new FileReader(inputFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log.fatal("Cannot read inputFile=" + inputFile);
			System.exit(1);
		}
		
		String line1;
		try {
			while ((line1 = in1.readLine()) != null) {
				// The clone id runs up to the first tab, and the trimmed rest of the line,
				// including any further tabs, becomes the accession; lines with no tab are
				// ignored.
				int sep = line1.indexOf('\t');
				if (sep == -1) { continue; }
				String locus = line1.substring(0, sep).trim();
				String remaining = line1.substring(sep).trim();
				cloneId2geneAcc.put(locus, remaining);
			}
			in1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		List expList = new ArrayList();
		int nbcolumns = 0;
		try {
			// The header only fixes the column count used to pad short rows below.
			String line = in.readLine(); // header
			nbcolumns = new StringTokenizer(line, "\t").countTokens();
			while ((line = in.readLine()) != null) {
				List aRow = new ArrayList();
				StringTokenizer st = new StringTokenizer(line, "\t");
				if (!st.hasMoreTokens()) { continue; }
				String cloneId = st.nextToken(); // clone name
				// "IMAGE:" is six characters, so "IMAGE:123" becomes "123", matching the clone ids
				// read from IN.
				if (cloneId.startsWith("IMAGE:")) { // First column starts with "IMAGE:"
					cloneId = cloneId.substring(6); // keep only the part after the prefix
				}
				
				if (!st.hasMoreTokens()) { continue; }
				st.nextToken(); // second column is skipped
				// Row layout: index 0 is the clone id and index 1 onward holds the values from the
				// third input field on; any value that does not parse becomes 0.0.
				aRow.add(cloneId);
				while (st.hasMoreTokens()) {
					double val = 0.0;
					try {
						val = Double.parseDouble(st.nextToken());
					} catch (NumberFormatException e) {
						val = 0.0;
					}
					aRow.add(new Double(val));
				}
				expList.add(aRow);
				// Add columns with 0 if there is not all the columns for this gene
				while (aRow.size() < nbcolumns) {
					aRow.add(new Double(0.0));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only row index 47 is processed, which is the 49th tab-separated input field since the id
		// is at index 0 and the second field is dropped.
		for (int i=1; i<nbcolumns; i++) {
			if (i!=47) {
				continue;
			}
			//Sort ExpArray according to column number i
			System.out.println("searching in column number " + i);
			// Sorting is descending, so rank 0 is the clone with the highest value; expList itself
			// is reordered.
			Collections.sort(expList, new CompExpMatrix(i));
			// create a List with only the geneId
			List expGeneList = new ArrayList();
			for (Iterator expList_it = expList.iterator(); expList_it.hasNext();) {
				List aRow = (List) expList_it.next();
				expGeneList.add(aRow.get(0));
			}
			search(expGeneList, geneInfoList, geneList);
		}
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
		} catch (IOException ioe) {
			log.fatal("Cannot create outputFile=" + outputFile);
			System.exit(1);
		}
		
		out.flush();
		out.close();
	}
	
	/**
	 * expList holds clone ids in rank order, infoList the sorted GeneInfo entries and indexList
	 * their parallel gene ids. For each rank i, the clone is resolved through both maps to a
	 * sorted position, and clones that do not resolve are skipped.
	 */
	private void search(List expList, List infoList, List indexList) {
		for (int i=0; i<expList.size(); i++) {
			Object geneAtRankI = expList.get(i);
			// get info for this gene
			Object geneAcc = cloneId2geneAcc.get(geneAtRankI);
			if (geneAcc == null) { continue; }
			Object geneId = geneAcc2geneId.get(geneAcc);
			if (geneId == null) { continue; }
			int posOfGeneI = indexList.indexOf(geneId);
			if (posOfGeneI == -1) continue;
			GeneInfo ginfo = (GeneInfo) infoList.get(posOfGeneI);
			String refChrom = ginfo.chromosome;
			String refStrand = ginfo.strand;
			
			int minRank = i;
			int maxRank = i;
			long minPos = ginfo.startPos;
			long maxPos = ginfo.endPos;
			// give a try with searchSize = 20 genes before and after
			int searchSize = 20;
			int matchSize = 500;
			int nbGenesOk = 0; // nbGenesOk found
			List genesList = new ArrayList(); // List of ok genes
			List genesRefList = new ArrayList(); // List of refChrom genes
			
			// The window spans up to 20 entries on each side in sorted order, clamped to the list
			// ends, and includes the reference gene itself, which is counted at distance 0 when
			// its clone maps back.
			for (int j=Math.max(0, posOfGeneI-searchSize); j<=Math.min(indexList.size()-1, posOfGeneI+searchSize); j++) {
				GeneInfo gi = (GeneInfo) infoList.get(j);
				if (gi.chromosome.equals(refChrom)) { 
					Object gene = gi.geneId;
					genesRefList.add(gi);
					// find the expression rank of this neighbouring gene
					Object theGeneAcc = geneAcc2geneId.getKey(gene);
					if (theGeneAcc == null) { continue; }
					Object theCloneId = cloneId2geneAcc.getKey(theGeneAcc);
					int rank = expList.indexOf(theCloneId);
					if (rank != -1) {
						// A neighbour counts when its rank is under 500 away; for i=10, a rank of
						// 400 (distance 390) qualifies. Each match widens the rank span and the
						// genomic span.
						if (Math.abs(i-rank) < matchSize) {	
							genesList.add(gi);
							maxRank = Math.max(maxRank, rank);
							minRank = Math.min(minRank, rank);
							minPos = Math.min(minPos, gi.startPos);
							maxPos = Math.max(maxPos, gi.endPos);
							nbGenesOk++;
						}
					}
				}
			}
			
			// k = number of genes satisfying the proximity condition
			int k = nbGenesOk;
			if (k >= 2) {
				// n is the number of ranks covered; matches at ranks 3 and 12 give n=10.
				int n = maxRank - minRank + 1;
				// count reference genes with pos between minPos and maxPos
				int popSize = indexList.size();
				int nbRefGenes = 0;
				for (Iterator genesRefList_it = genesRefList.iterator(); genesRefList_it.hasNext();) {
					GeneInfo gi = (GeneInfo) genesRefList_it.next();
					// Counts same-chromosome window genes lying wholly inside the combined genomic
					// span of the matches.
					if (gi.startPos >= minPos && gi.endPos <= maxPos) {
						nbRefGenes++;
					}
				}
				
				// The chance that a gene falls in this span, relative to every loaded gene; for
				// example, 5 genes out of 20000 give 0.00025.
				double proba = (double)nbRefGenes / (double)popSize;
				// There are k or more than k, so more than k-1
				double moreThanKProb = Probability.binomialComplemented(k-1, n, proba);
				if (moreThanKProb < 0.1) {
					System.out.println("k=" + k + ", n=" + n + ", proba=" + nbRefGenes + "/" + popSize + ", pvalue=" + moreThanKProb);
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
	
	/**
	 * Uses ENSEMBLHOST, defaulting to the public Ensembl host, and the ENSEMBLDB database, with
	 * the anonymous user and an empty password. Any failure exits, so the final return only
	 * satisfies the compiler.
	 */
	private Connection initEnsemblConnection(){
		// Load the driver
		try {
		  Class.forName(driverName);
		} catch (ClassNotFoundException e) {
			log.fatal("Driver not found : " + driverName);
			System.exit(1);
		}
		  
		// Establish the connection to the database
		try {
			return DriverManager.getConnection("jdbc:mysql://" + System.getProperty("ENSEMBLHOST", "ensembldb.ensembl.org") + "/" + ensemblDBName, "anonymous", "");
		} catch (SQLException e) {
			log.fatal("Unable to establish a connection with Ensembl");
			System.exit(1);
		}
		return null;
	}
	
	private class GeneInfo {
		String geneId;
		String chromosome;
		long startPos;
		long endPos;
		String strand;
		String band;
		
	}
	
	/**
	 * Chromosome names compare as strings, so "10" sorts before "2"; within a chromosome, larger
	 * start positions come first.
	 */
	private class CompGi implements Comparator {
		public int compare(Object o1, Object o2) {
			String chr1 = ((GeneInfo) o1).chromosome;
			String chr2 = ((GeneInfo) o2).chromosome;
			if (!chr1.equals(chr2)) { return chr1.compareTo(chr2); }
			double start1 = ((GeneInfo) o1).startPos;
			double start2 = ((GeneInfo) o2).startPos;
			if (start1 > start2) {
				return -1;
			} else if (start1 == start2) {
				return 0;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Orders rows by descending value at colNumber; every row must hold a Double at that index.
	 */
	private class CompExpMatrix implements Comparator{
		int colNumber;
		
		public CompExpMatrix(int columnNumber) {
			colNumber = columnNumber;
		}
		
		public int compare(Object o1, Object o2) {
			double exp1 = (Double) ((List) o1).get(colNumber);
			double exp2 = (Double) ((List) o2).get(colNumber);
			if (exp1 > exp2) {
				return -1;
			} else if (exp1 == exp2) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}

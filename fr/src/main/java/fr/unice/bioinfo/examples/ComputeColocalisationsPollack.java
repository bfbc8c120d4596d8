/*
 * Finds chromosomal clusters of co-expressed genes. It reads a tab-separated expression matrix
 * from standard input, ranks genes by expression in each selected sample column, and looks for
 * runs of genomic neighbours that are unusually concentrated among the top-ranked genes. doIt
 * first loads Ensembl gene coordinates in genomic order and the UniGene and UniProt
 * cross-references from an Ensembl MySQL database, then reads two clone-to-accession files and
 * maps each expression row to an Ensembl gene id. For each column it calls search, which calls
 * searchBestPValue to score candidate groups with a binomial tail probability. Groups are printed
 * three ways: raw, merged by overlap, and non-redundant in p-value order.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.BidiMap;
import org.apache.commons.collections.bidimap.TreeBidiMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputeColocalisationsPollack {

	private static Log log = LogFactory.getLog(ComputeColocalisationsPollack.class);
	static String                   driverName = "com.mysql.jdbc.Driver";
	/**
	 * These are read once when the class loads, so the JVM system properties must be set on the
	 * command line before the program starts.
	 */
	static String				ensemblDBName = System.getProperty("ENSEMBLDB"); 
	static String                   outputFile = System.getProperty("OUT"); 
	static String cloneId2unigeneAcc_inputFile = System.getProperty("IMAGE2UNIGENE"); 
	static String cloneId2uniprotAcc_inputFile = System.getProperty("IMAGE2UNIPROT"); 

	/**
	 * doIt fills the first two from Ensembl and the last two from the clone files. As BidiMaps
	 * they keep keys and values one-to-one, so putting a value already held under another key
	 * drops that earlier key.
	 */
	static BidiMap unigene2ensembl;
	static BidiMap uniprot2ensembl;
	static BidiMap cloneId2unigeneAcc;
	static BidiMap cloneId2uniprotAcc;

	public static void main(String[] args) {
		new ComputeColocalisationsPollack().doIt();
	}

	private void doIt() {
		Connection conEnsembl = initEnsemblConnection();

		// ordered gene list from ensembl
		{
			log.info("load gene info");
			List geneInfoList = new ArrayList();
			{
				try {
					Statement statement = conEnsembl.createStatement();
					// Keeps only genes lying wholly inside a karyotype band of the same sequence
					// region, so a gene that straddles two bands, or has no band, is absent from
					// every later list.
					String ensemblGeneQuery = "SELECT gene_stable_id.stable_id, seq_region.name, gene.seq_region_start, gene.seq_region_end, gene.seq_region_strand, karyotype.band FROM gene_stable_id INNER JOIN gene using (gene_id) INNER JOIN seq_region USING (seq_region_id) INNER JOIN karyotype USING (seq_region_id) where gene.seq_region_start >= karyotype.seq_region_start and gene.seq_region_end <= karyotype.seq_region_end";
					ResultSet         rs = statement.executeQuery(ensemblGeneQuery);
					log.info("Query executed");
					while (rs.next()) {
						GeneInfo  gi = new GeneInfo();
						gi.geneId    = rs.getString("gene_stable_id.stable_id"); 
						gi.chromosome= rs.getString("seq_region.name"); 
						gi.startPos  = rs.getLong("gene.seq_region_start"); 
						gi.endPos    = rs.getLong("gene.seq_region_end"); 
						gi.strand    = rs.getString("gene.seq_region_strand"); 
						gi.band      = rs.getString("karyotype.band"); 
						geneInfoList.add(gi);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					log.fatal("Error while the retrieving of ensembl genes");
					System.exit(1);
				}
				// Sorting with CompGi gives genomic order; search relies on neighbouring list
				// positions being neighbouring genes on one chromosome.
				Collections.sort(geneInfoList, new CompGi());
			}
			
			// geneList holds the ids in the same order as geneInfoList, so an index that indexOf
			// finds in one addresses the same gene in the other.
			List geneList = new ArrayList();
			{
				for (Iterator geneInfoList_it=geneInfoList.iterator(); geneInfoList_it.hasNext(); ) {
					GeneInfo gi = (GeneInfo)geneInfoList_it.next();
					geneList.add(gi.geneId);
				}
			}

			// load map unigene -> ensembl gene
			unigene2ensembl = new TreeBidiMap();
			{
				try {
					Statement statement = conEnsembl.createStatement();
					// UniGene references are attached to transcripts, so a gene with several
					// transcripts can give repeated pairs. Because the map is a BidiMap, only the
					// last accession read for a gene stays mapped to it.
					String ensemblGeneQuery = "SELECT xref.dbprimary_acc, gene_stable_id.stable_id FROM transcript INNER JOIN gene_stable_id using (gene_id) INNER JOIN object_xref ON object_xref.ensembl_id=transcript.transcript_id INNER JOIN xref on xref.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where external_db.db_name='unigene' and object_xref.ensembl_object_type='Transcript'";
					ResultSet         rs = statement.executeQuery(ensemblGeneQuery);
					log.info("Query executed");
					while (rs.next()) {
						String   geneAcc     = null;
						String   geneId      = null;
						geneAcc              = rs.getString("xref.dbprimary_acc"); 
						geneId               = rs.getString("gene_stable_id.stable_id"); 
						unigene2ensembl.put(geneAcc, geneId); // unigene acc -> ensembl gene id
					}
				} catch (SQLException e) {
					e.printStackTrace();
					log.fatal("Error while the retrieving of ensembl genes");
					System.exit(1);
				}
			}

			// load map uniprot -> ensembl gene
			uniprot2ensembl = new TreeBidiMap();
			{
				try {
					Statement statement = conEnsembl.createStatement();
					// UniProt references are attached to translations; the LIKE pattern accepts
					// every external database whose name starts with Uniprot.
					String ensemblGeneQuery = "SELECT xref.dbprimary_acc, gene_stable_id.stable_id FROM translation inner join transcript using (transcript_id) INNER JOIN gene_stable_id using (gene_id) INNER JOIN object_xref ON object_xref.ensembl_id=translation.translation_id INNER JOIN xref on xref.xref_id=object_xref.xref_id INNER JOIN external_db USING (external_db_id) where external_db.db_name like 'Uniprot%' and object_xref.ensembl_object_type='Translation'";
					ResultSet         rs = statement.executeQuery(ensemblGeneQuery);
					log.info("Query executed");
					while (rs.next()) {
						String   geneAcc     = null;
						String   geneId      = null;
						geneAcc              = rs.getString("xref.dbprimary_acc"); 
						geneId               = rs.getString("gene_stable_id.stable_id"); 
						uniprot2ensembl.put(geneAcc, geneId);
					}
				} catch (SQLException e) {
					e.printStackTrace();
					log.fatal("Error while the retrieving of ensembl genes");
					System.exit(1);
				}
			}

			// ----------------------------------------------------
			// load map cloneId -> unigeneAcc
			cloneId2unigeneAcc = new TreeBidiMap();
			BufferedReader   in = null;
			try {
				in = new BufferedReader(new FileReader(cloneId2unigeneAcc_inputFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				log.fatal("Cannot read inputFile="+cloneId2unigeneAcc_inputFile);
				System.exit(1);
			}
			String line = null;
			try {
				while ((line = in.readLine()) != null) {
					// Each line is split at its first tab, and substring(sep) starts at the tab
					// itself, which trim removes. For "A\tB" the key is "A" and the value "B";
					// lines without a tab are skipped.
					int sep = line.indexOf('\t');
					if (sep== -1 ) continue;
					String locus = line.substring(0, sep).trim();
					String remaining = line.substring(sep).trim();
					cloneId2unigeneAcc.put(locus, remaining);
				}
				in.close();
			} catch (IOException e1) {
				// A read error stops loading and keeps whatever lines were read so far.
				e1.printStackTrace();
			}

			// ----------------------------------------------------
			// load map cloneId -> uniprotAcc

			cloneId2uniprotAcc = new TreeBidiMap();
			BufferedReader   in_ = null;
			try {
				in_ = new BufferedReader(new FileReader(cloneId2uniprotAcc_inputFile));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				log.fatal("Cannot read inputFile="+cloneId2uniprotAcc_inputFile);
				System.exit(1);
			}
			line = null;
			try {
				while ((line = in_.readLine()) != null) {
					int sep = line.indexOf('\t');
					if (sep== -1 ) continue;
					String locus = line.substring(0, sep).trim();
					String remaining = line.substring(sep).trim();
					cloneId2uniprotAcc.put(locus, remaining);
				}
				in_.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// ----------------------------------------------------
			// load expression file from standard input
			BufferedReader          in__ = new BufferedReader(new InputStreamReader(System.in));
			List expList = new ArrayList();
			int nbcolumns = 0;
			try {
				// The first line is a header; its token count fixes nbcolumns, the width each data
				// row is padded up to.
				line = in__.readLine();
				// this is a header
				nbcolumns = new StringTokenizer(line, "\t").countTokens();				
				while ((line = in__.readLine()) != null) {
					List aRow = new ArrayList();
					// StringTokenizer skips empty fields between consecutive tabs, so an empty
					// cell shifts later values one column to the left.
					StringTokenizer st = new StringTokenizer(line, "\t");
					if (!st.hasMoreTokens()) continue;
					String   cloneId = st.nextToken();
					// The "IMAGE:" prefix is stripped so the id matches the keys loaded from the
					// clone files.
					if (cloneId.startsWith("IMAGE:")) cloneId = cloneId.substring(6);
					if (!st.hasMoreTokens()) continue;
					// The second column is consumed here, so the numeric values start at the third
					// column.
					String   geneAcc = st.nextToken();

					// try to convert the cloneId to ensemblId
					String   geneId = null;
					// Resolution order is clone to UniGene to Ensembl, then clone to UniProt to
					// Ensembl, and otherwise the clone id itself; rows left under a clone id find
					// no genomic position in search.
					geneAcc = (String)cloneId2unigeneAcc.get(cloneId); // cloneId -> unigeneAcc
					if (geneAcc!=null) {
						geneId = (String)unigene2ensembl.get(geneAcc); // unigene -> ensembl
					}
					if (geneId==null) {
						// try to match using the uniprot2ensembl
						geneAcc =(String)cloneId2uniprotAcc.get(cloneId); // cloneId -> uniprotAcc
						if (geneAcc!=null) {
							geneId = (String)uniprot2ensembl.get(geneAcc); // uniprot -> ensembl
						}
					}
					if (geneId==null) {
						geneId = cloneId;
					}
					aRow.add(geneId);

					// cut a quantitative value
	                double val = 0;
	                while (st.hasMoreTokens()) {
	                	try {
	                		// A cell that is not a number counts as 0.
	                		val = Double.parseDouble(st.nextToken());
	                	} catch (NumberFormatException e) {
	                		val = 0;
	                	}
	                	aRow.add(new Double(val));
	                }
	                // The row is stored before it is padded; the padding still shows in expList
	                // because the same list object is stored.
	                expList.add(aRow);

					// fill it with default values until it reaches the size of the columns
					while (aRow.size()<nbcolumns) {
						aRow.add(new Double(0.0));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// ----------------------------------------------------
			
			// for each column
			for (int i=1; i<nbcolumns; i++) {
			// Only columns numbered 48 and above are analysed.
			if (i<48) continue;
				System.out.println("searching in column number "+i);
				// sort in descending order by expression values
				Collections.sort(expList, new CompExpMatrix(i));
				List expGeneList = new ArrayList();
				List valueList = new ArrayList();
				for (Iterator expList_it=expList.iterator(); expList_it.hasNext(); ) {
					// the gene list
					List aRow = (List)expList_it.next();
					expGeneList.add(aRow.get(0));
					valueList.add(aRow.get(i));
				}

				// search in expGeneList where the best groups are formed
				List groups = new ArrayList();
				// Each returned entry is an Object[] holding a Set of GeneInfo and that group's
				// Double p-value.
				groups = search(expGeneList, valueList, geneInfoList, geneList);

				// display groups
				for (int g_i=0; g_i<groups.size(); g_i++) {
					Object[] group_entry = (Object[])groups.get(g_i);
					Set group        = (Set)group_entry[0];
					Double pValue    = (Double)group_entry[1];
					System.out.println("found group of "+group.size()+" members with pValue="+pValue);
					for (Iterator group_it=group.iterator(); group_it.hasNext(); ) {
						GeneInfo gi = (GeneInfo)group_it.next();
						Object gene = gi.geneId;
						Object theCloneId = gene;
						// Group members were taken from ranked rows, so indexOf finds them here,
						// and the row at that rank gives the value in column i.
						int rank = expGeneList.indexOf(theCloneId);
						List aRow = (List)expList.get(rank);
						Object expValue = aRow.get(i);
						System.out.println(gi.geneId+" ["+gi.chromosome+"-"+gi.startPos+":"+gi.endPos+"] at "+gi.chromosome+gi.band+" (exp="+expValue+")");
					}
				}

				// fuse
				List filteredGroups = new ArrayList();
				for (int g_i=0; g_i<groups.size(); g_i++) {
					Object[] group_entry = (Object[])groups.get(g_i);
					boolean  groupAdded = false;
					for (int g_j=0; g_j<filteredGroups.size(); g_j++) {
						// removeAll on a copy returns true when the group shares any gene with
						// this filtered group; only its new genes are then added to the first such
						// filtered group. For example, {A,B}, {C,D} and {B,C} become {A,B,C} and
						// {C,D}, because a group touching two filtered groups joins only the
						// first.
						Set group        = new HashSet((Set)group_entry[0]);
						Set filteredGroup= (Set)filteredGroups.get(g_j);
						if (group.removeAll(filteredGroup)) {
							filteredGroup.addAll(group);
							groupAdded = true;
							break;
						}
					}
					if (!groupAdded) {
						filteredGroups.add(new HashSet((Set)group_entry[0]));
					}
				}
				System.out.println("SUMMARY");
				System.out.println("SUMMARY");
				System.out.println("SUMMARY");
				for (int g_i=0; g_i<filteredGroups.size(); g_i++) {
					Set group        = (Set)filteredGroups.get(g_i);
					System.out.println("found group of "+group.size()+" members");
					for (Iterator group_it=group.iterator(); group_it.hasNext(); ) {
						GeneInfo gi = (GeneInfo)group_it.next();
						Object gene = gi.geneId;
						Object theCloneId = gene;
						int rank = expGeneList.indexOf(theCloneId);
						List aRow = (List)expList.get(rank);
						Object expValue = aRow.get(i);
						System.out.println(gi.geneId+" ["+gi.chromosome+"-"+gi.startPos+":"+gi.endPos+"] at "+gi.chromosome+gi.band+" (exp="+expValue+")");
					}
				}

				// ################ display without redundancy
				// skip groups already contained in a previously displayed group
				System.out.println("SUMMARY2");
				System.out.println("SUMMARY2");
				System.out.println("SUMMARY2");
				Set selectedGroups = new HashSet();
				// Sorting by ascending p-value prints the strongest group first, so any later
				// group wholly inside an already printed group is suppressed.
				Collections.sort(groups, new CompGroup());
				for (int g_i=0; g_i<groups.size(); g_i++) {
					Object[] group_entry = (Object[])groups.get(g_i);
					Set group        = (Set)group_entry[0];

					// is this group already inside a previous group
					boolean alreadyDisplayed = false;
					for (Iterator it=selectedGroups.iterator(); it.hasNext(); ) {
						Set previousGroup = (Set)it.next();
						if (previousGroup.containsAll(group)) {
							alreadyDisplayed = true;
							break;
						}
					}

					if (!alreadyDisplayed) {
						Double pValue    = (Double)group_entry[1];
						System.out.println("found group of "+group.size()+" members with pValue="+pValue);
						for (Iterator group_it=group.iterator(); group_it.hasNext(); ) {
							GeneInfo gi = (GeneInfo)group_it.next();
							Object gene = gi.geneId;
							Object theCloneId = gene;
							int rank = expGeneList.indexOf(theCloneId);
							List aRow = (List)expList.get(rank);
							Object expValue = aRow.get(i);
							System.out.println(gi.geneId+" ["+gi.chromosome+"-"+gi.startPos+":"+gi.endPos+"] at "+gi.chromosome+gi.band+" (exp="+expValue+")");
						}
						selectedGroups.add(group);
					}
				}
			}
			
			// open output file
			PrintWriter   out = null;
			try {
				// Opening with append false creates the file or empties an existing one.
				out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
			} catch (IOException ioe) {
				log.fatal("Cannot create outputFile="+outputFile);
				System.exit(1);
			}

			out.flush();		
			out.close();
		}

	}

	/**
	 * Uses the top tenth of one column's ranking as seed genes. expList and valueList hold ids and
	 * values in rank order; infoList and indexList hold GeneInfo and ids in genomic order. For
	 * each seed it scores every window of same-chromosome genes around it and keeps the lowest
	 * p-value group.
	 */
	private List search(List expList, List valueList, List infoList, List indexList) {

		List groups = new ArrayList();

		// parcours des genes de cet echantillon
		for (int i=0; i<expList.size()/10; i++) {
			// Seeds are ranks below size/10; for 5000 rows that means ranks 0 to 499.
			Double expValue = (Double)valueList.get(i);
			
			// Values are in descending order, so the first negative value ends the scan for this
			// column.
			if (expValue<0) break;
			
			log.error("calulations performed for gene no "+i);
			
			// These carry the best group for this seed across all windows. searchBestPValue fills
			// the set in place, and this method keeps the lowest value it returns.
			Set bestResultSet = new HashSet();
			double bestPValue = 1;

			// on cherche a gauche et a droite du i
			// on trouve la position
			Object geneAtRankI = expList.get(i);
			Object geneId = geneAtRankI;
			int posOfGeneI = indexList.indexOf(geneId);
			// Seeds with no Ensembl position are skipped.
			if (posOfGeneI==-1) continue;
			GeneInfo ginfo = (GeneInfo)infoList.get(posOfGeneI);
			String refChrom = ginfo.chromosome;

			// on se place 200 genes avant et on avance pour trouver des genes non vides
			int searchSize = 200;
			int nbGenesOk = 0;
			// The window start j runs from up to 200 genes before the seed, in genomic order,
			// through the seed itself; genes on other chromosomes are skipped.
			for (int j=Math.max(0, posOfGeneI-searchSize); j<=posOfGeneI; j++) {
				
				GeneInfo gi_j = (GeneInfo)infoList.get(j);
				if (!gi_j.chromosome.equals(refChrom) && j>posOfGeneI) break;
				
				if (gi_j.chromosome.equals(refChrom)) {
										
					Object gene_j = gi_j.geneId;
					Object theCloneId_j = gene_j;
					int rank_j = expList.indexOf(theCloneId_j);
					// A start gene must have an expression row; otherwise this start is skipped.
					if (rank_j==-1) continue;
					Double expValue_j = (Double)valueList.get(rank_j);
					// genesRefList collects every same-chromosome gene in the window, expressed or
					// not, and sets the background probability. listRanks holds the ranks of the
					// expressed genes only.
					List genesRefList = new ArrayList();
					List genesList = new ArrayList();

					// on a un j, on avance le k jusqu'a la fenetre
					genesRefList.add(gi_j);
					genesList.add(gi_j);
					int maxRank = rank_j;
					int minRank = rank_j;
					long minPos = gi_j.startPos;
					long maxPos = gi_j.endPos;
					List listRanks = new ArrayList();
					listRanks.add(new Integer(rank_j));
					nbGenesOk = 1;
					// k extends the window to at most 200 genes past the seed or to the list end,
					// and stops at the first gene on another chromosome after the seed.
					for (int k=j+1; k<=Math.min(indexList.size()-1, posOfGeneI+searchSize); k++) {
						GeneInfo gi_k = (GeneInfo)infoList.get(k);
						if (!gi_k.chromosome.equals(refChrom) && k>posOfGeneI) break;

						if (gi_k.chromosome.equals(refChrom)) {
							Object gene_k = gi_k.geneId;
							// The gene is added before the rank check, so unexpressed genes still
							// count toward the background.
							genesRefList.add(gi_k);

							Object theCloneId_k = gene_k;
							int rank_k = expList.indexOf(theCloneId_k);
							if (rank_k==-1) continue;
							Double expValue_k = (Double)valueList.get(rank_k);
							genesList.add(gi_k);
							listRanks.add(new Integer(rank_k));

							maxRank = Math.max(maxRank, rank_k);
							minRank = Math.min(minRank, rank_k);
							minPos  = Math.min(minPos, gi_k.startPos);
							maxPos  = Math.max(maxPos, gi_k.endPos);
							nbGenesOk++;

							// Scoring starts once the window reaches the seed and holds two
							// expressed genes, so every scored window spans the seed. Each later
							// step of k rescores the grown window.
							if (k>=posOfGeneI && nbGenesOk>=2) {
								// compute probability
								int popSize = indexList.size();
								// nbRefGenes counts window genes lying wholly inside the
								// coordinate span of the expressed genes; divided by popSize, the
								// total gene count, it becomes the per-rank hit probability.
								int nbRefGenes=   0;
								for (Iterator genesRefList_it = genesRefList.iterator(); genesRefList_it.hasNext(); ) {
									GeneInfo gi = (GeneInfo)genesRefList_it.next();
									if (gi.startPos>=minPos && gi.endPos<=maxPos) {
										nbRefGenes++;
									}
								}
								// The call sorts listRanks in place; this is harmless because
								// later ranks are appended and each call sorts again.
								double pValue = searchBestPValue(listRanks, nbRefGenes, popSize, expList, infoList, indexList, bestResultSet, bestPValue);
								if (pValue<bestPValue) {
									bestPValue = pValue;
								}
							}
						}
					}
				}
			}

			// A set of fewer than two genes means no pair passed the threshold for this seed.
			if (bestResultSet.size()>1) {
				groups.add(new Object[] {bestResultSet, new Double(bestPValue)});
				System.out.println("for gene="+i+", best pValue = "+bestPValue+" regrouping "+bestResultSet.size()+" elts");
			}
		}

		return groups;
	}

	
	/**
	 * Sorts the caller's ranks list in place. bestResultSet is cleared and refilled whenever this
	 * call improves on the caller's best value bestPValue.
	 */
	private double searchBestPValue(List ranks, double nbRefGenes, double popSize, List expList, List infoList, List indexList, Set bestResultSet, double bestPValue) {

		Collections.sort(ranks);
		
		// This is the chance that a single rank position falls on a window gene; for example, 20
		// window genes among 20000 give 0.001.
		double proba = nbRefGenes / popSize;
		
		// Every pair of sorted ranks i<j is taken as the endpoints of a group. Fewer than two ranks
		// leave no pair and return bestPValue.
		for (int i=0; i<ranks.size()-1; i++) {
			for (int j=i+1; j<ranks.size(); j++) {
				// kValue counts the sorted ranks from the i-th to the j-th, and n counts the rank
				// positions they cover. For ranks [3,5,40] and the pair 3 and 5, kValue is 2 and n
				// is 3.
				int kValue = (j-i+1);
				int n      = ((Integer)ranks.get(j)).intValue() - ((Integer)ranks.get(i)).intValue() + 1;
				if (n>expList.size()/10) continue; // too big for not detecting a real colocalization
				// on a n positions et k valeurs (ou plus) interessantes
				double moreThanKProb = Probability.binomialComplemented(kValue-1, n, proba);
				if (moreThanKProb<0.00001) {
					System.out.println("k="+kValue+", n="+n+", proba="+nbRefGenes+"/"+popSize+", pvalue="+moreThanKProb);
					System.out.println("Found group with pValue = "+moreThanKProb);
					Set  resultSet = new HashSet();
					// Members are the genes at every rank from the i-th to the j-th sorted rank,
					// each mapped back to its GeneInfo through its genomic index.
					for (int k=i; k<=j; k++) {
						Object geneAtRankK = expList.get((Integer)ranks.get(k));
						Object geneId = geneAtRankK;
						int posOfGeneK = indexList.indexOf(geneId);
						if (posOfGeneK==-1) {
							log.error("pos of geneK not found="+geneAtRankK);
							System.exit(1);
						}
						GeneInfo gi = (GeneInfo)infoList.get(posOfGeneK);
						System.out.println(gi.geneId+" ["+gi.chromosome+"-"+gi.startPos+":"+gi.endPos+"] at "+gi.chromosome+gi.band);
						resultSet.add(gi);
					}
					// Every passing pair is printed, but the shared set is replaced only on a
					// strict improvement, so a tie keeps the earlier group.
					if (moreThanKProb<bestPValue) {
						bestResultSet.clear();
						bestResultSet.addAll(resultSet);
						bestPValue = moreThanKProb;
					}
				}
			}
		}
		
		// Returns the lower of the incoming bestPValue and any passing pair's p-value.
		return bestPValue;
	}



	/**
	 * Prints a tab-separated trace of each ranked gene: its id, value, location, and its rank
	 * beside its genomic index. Genes with no genomic position print only their id.
	 */
	private void display(List expList, List valueList, List infoList, List indexList) {

		// parcours des genes de cet echantillon
		for (int i=0; i<expList.size(); i++) {

			// for debug purpose, look at the gene score
			Object geneAtRankI = expList.get(i);
			Object geneId = geneAtRankI;
			System.out.print("\n"+geneAtRankI+"\t");
			
			int posOfGeneI = indexList.indexOf(geneId);
			if (posOfGeneI==-1) continue;

			GeneInfo gi = (GeneInfo)infoList.get(posOfGeneI);
			System.out.print(valueList.get(i)+"\t");
			System.out.print("["+gi.chromosome+"-"+gi.startPos+":"+gi.endPos+"] at "+gi.chromosome+gi.band+"\t");

			System.out.print("("+i+" vs."+posOfGeneI+")");
		}
		System.out.println("");
	}

	// open the JDBC connection to Ensembl
	private Connection initEnsemblConnection() {
		Connection con = null;

		try {
			// Loading the driver class registers it with DriverManager.
			Class.forName(driverName);
		} catch (ClassNotFoundException e) { 
			log.fatal("Driver not found : "+driverName);
			System.exit(1);
		}

		try {
			// The host comes from the ENSEMBLHOST property and defaults to the public Ensembl
			// server; the database name comes from ENSEMBLDB and the login is anonymous. Any
			// failure exits the JVM, so a connection is returned only when one was opened.
			con = DriverManager.getConnection("jdbc:mysql://"+System.getProperty("ENSEMBLHOST", "ensembldb.ensembl.org")+"/"+ensemblDBName, "anonymous", "");
		}
		catch (SQLException e) {
			log.fatal("Unable to establish a connection with Ensembl");
			System.exit(1);
		}

		return con;
	}

	// helping class
	private class GeneInfo {
		/**
		 * Positions are the Ensembl region start and end, and band is the karyotype band that
		 * contains the whole gene.
		 */
		String geneId;
		String chromosome;
		long   startPos;
		long   endPos;
		String strand;
		String band;
	}

	// helping class
	private class CompGroup implements Comparator {
		public int compare(Object o1, Object o2) {
			// Orders group entries by ascending p-value, which is element 1 of each Object[].
			return ((Double)((Object[])o1)[1]).compareTo((Double)((Object[])o2)[1]);
		}
	}
    
	// helping class
	private class CompExpMatrix implements Comparator {
		int colNumber;
		public CompExpMatrix(int columnNumber) {
			colNumber = columnNumber;
		}
		public int compare(Object o1, Object o2) {
			// Sorts in descending order by the Double at colNumber, so the highest value comes
			// first; every row must have at least colNumber+1 entries, which the padding in doIt
			// provides.
			double exp1 = ((Double)((List)o1).get(colNumber)).doubleValue();
			double exp2 = ((Double)((List)o2).get(colNumber)).doubleValue();
			if ( exp1 > exp2) {
				return -1;
			} else if (exp1==exp2) {
				return 0;
			} else {
				return 1;
			}
		}
	}

    // helping class
    private class CompGi implements Comparator {
        public int compare(Object o1, Object o2) {
            // Chromosome names compare as strings, so "10" sorts before "2". Within a chromosome
            // the larger start comes first, so genes run from high to low coordinate.
            String chr1 = ((GeneInfo)o1).chromosome;
            String chr2 = ((GeneInfo)o2).chromosome;
            if (!chr1.equals(chr2)) {
                return chr1.compareTo(chr2);
            }
            double start1 = ((GeneInfo)o1).startPos;
            double start2 = ((GeneInfo)o2).startPos;
            if (start1>start2) {
                return -1;
            } else if (start1==start2) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}

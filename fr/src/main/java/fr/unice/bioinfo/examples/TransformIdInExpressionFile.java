/*
 * Rewrites a tab-separated file so that its first field, an Ensembl gene stable id, becomes a
 * UniProt URN. The gene-to-Swiss-Prot map is loaded from Ensembl first, then IN is streamed line
 * by line to OUT. A line is dropped if it has no tab or if its gene has no mapped accession. OUT
 * is created before the database is contacted, so any later failure leaves it empty.
 */
package fr.unice.bioinfo.examples;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformIdInExpressionFile {
	private static Log log = LogFactory.getLog(TransformIdInExpressionFile.class);
	
	static String driverName = "com.mysql.jdbc.Driver";
	static String ensemblDBName = System.getProperty("ENSEMBLDB");
	static String outputFile = System.getProperty("OUT");
	static String inFile = System.getProperty("IN");
	
	public static void main(String[] args) {
		new TransformIdInExpressionFile().importOrganism();
	}
	
	private void importOrganism(){
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
		} catch (IOException ioe) {
			log.fatal("Cannot create outputFile=" + outputFile);
			System.exit(1);
		}
		
		Connection conEnsembl = initEnsemblConnection();
		// We retrieve the locus -> UniProt mapping
		log.info("retrieving genes");
		// One accession per gene: when a gene has several Swiss-Prot entries, put keeps the one
		// from the last row returned.
		Map locus2UniprotId = new HashMap();
		try {
			Statement stmt = conEnsembl.createStatement();
			// The WHERE tests on db_name and object_xref keep only rows that actually have a
			// Swiss-Prot cross-reference.
			String query = "SELECT gene_stable_id.stable_id, xref.dbprimary_acc FROM translation " +
					"INNER JOIN transcript USING (transcript_id)  " +
					"INNER JOIN gene_stable_id USING(gene_id) " +
					"LEFT JOIN object_xref ON object_xref.ensembl_id=translation.translation_id " +
					"LEFT JOIN xref on xref.xref_id=object_xref.xref_id " +
					"INNER JOIN external_db USING (external_db_id) " +
					"where db_name='Uniprot/SWISSPROT' and object_xref.ensembl_object_type='Translation'";
			
			ResultSet rs = stmt.executeQuery(query);
			
			log.info("Query executed");
			
			while (rs.next()) {
				String locusName = rs.getString("gene_stable_id.stable_id");
				String proteinAcc = rs.getString("xref.dbprimary_acc");
				locus2UniprotId.put(locusName, proteinAcc);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Error while the retrieving of ensembl genes");
			System.exit(1);
		}
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(inFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			log.fatal("Cannot read inFile=" + inFile);
			System.exit(1);
		}
		
		String line;
		try {
			while ((line = in.readLine()) != null) {
				int sep = line.indexOf('\t');
				if (sep == -1) { continue; }
				// Only the id is trimmed; the rest keeps its leading tab and any spacing.
				String locus = line.substring(0, sep).trim();
				String remaining = line.substring(sep);
				// if no entry we go on
				String uniProtId = (String) locus2UniprotId.get(locus);
				if (uniProtId == null) { continue; }
				// "G1\t1.2\t3.4", with G1 mapped to P1, becomes
				// "urn:lsid:uniprot.org:uniprot:P1\t1.2\t3.4".
				out.println("urn:lsid:uniprot.org:uniprot:" + uniProtId + remaining);
				
			}
		} catch (IOException e) {
			e.printStackTrace();
			log.fatal("Error while reading inFile=" + inFile);
			System.exit(1);
		}
		out.flush();
		out.close();
	}
	
	/**
	 * Connects to ENSEMBLHOST, with a public default, and the ENSEMBLDB database as the anonymous
	 * user. Any failure exits, so the trailing return null is never reached.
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
}

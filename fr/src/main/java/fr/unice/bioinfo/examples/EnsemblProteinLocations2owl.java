/*
 * Exports Swiss-Prot protein accessions with their gene's chromosome, start, end and strand as
 * RDF/XML. The OUT file is opened and the header written before the Ensembl database is queried,
 * so a connection failure leaves a file holding only the header. Each result row becomes one
 * rdf:Description, and the footer closes the document. Every failure logs the problem and exits
 * with status 1.
 */
package fr.unice.bioinfo.examples;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EnsemblProteinLocations2owl {
	private static Log log = LogFactory.getLog(EnsemblProteinLocations2owl.class);
	
	static String driverName = "com.mysql.jdbc.Driver";
	static String ensemblDBName = System.getProperty("ENSEMBLDB");
	static String outputFile = System.getProperty("OUT");
	
	public static void main(String[] args) {
		new EnsemblProteinLocations2owl().importOrganism();
	}
	
	private void importOrganism(){
		
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(outputFile, false)));
		} catch (IOException ioe) {
			log.fatal("Cannot create outputFile=" + outputFile);
			System.exit(1);
		}
		out.println(getHeader());
		
		Connection conEnsembl = initEnsemblConnection();
		// We retrieve the protein locations
		log.info("retrieving genes");
		try {
			Statement stmt = conEnsembl.createStatement();
			// Coordinates come from the gene, so all proteins of one gene get the same positions;
			// the WHERE tests on db_name and object_xref drop rows with no cross-reference, so the
			// LEFT JOINs act like inner joins.
			String query = "SELECT " +
			"xref.dbprimary_acc, " +
			"seq_region.name, " +
			"gene.seq_region_start, " +
			"gene.seq_region_end, " +
			"gene.seq_region_strand " +
			"FROM translation " +
			"INNER JOIN transcript USING (transcript_id)  " +
			"INNER JOIN gene using (gene_id) " +
			"INNER JOIN seq_region USING (seq_region_id) " +
			"LEFT JOIN object_xref ON object_xref.ensembl_id=translation.translation_id " +
			"LEFT JOIN xref on xref.xref_id=object_xref.xref_id " +
			"INNER JOIN external_db USING (external_db_id) " +
			"where db_name='Uniprot/SWISSPROT' and object_xref.ensembl_object_type='Translation'";
			 
			ResultSet rs = stmt.executeQuery(query);
			
			log.info("Query executed");
			
			while (rs.next()) {
				String proteinAcc = rs.getString("xref.dbprimary_acc");
				String chromosome = rs.getString("seq_region.name");
				// Positions are read as strings and written unchanged.
				String startPos = rs.getString("gene.seq_region_start");
				String endPos = rs.getString("gene.seq_region_end");
				String strand = rs.getString("gene.seq_region_strand");
				// A protein reached through several translations yields one description per row,
				// all sharing the same rdf:about URN.
				out.println(" <rdf:Description rdf:about=\"urn:lsid:uniprot.org:uniprot:" + proteinAcc + "\">");
				out.println("   <chrom rdf:resource=\"urn:lsid:uniprot.org:chromosome:" + chromosome + "\"/>");
				out.println("   <startpos>" + startPos + "</startpos>");
				out.println("   <endpos>" + endPos + "</endpos>");
				out.println("   <strand rdf:resource=\"urn:lsid:uniprot.org:strand:" + strand + "\"/>");
				out.println(" </rdf:Description>");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.fatal("Error while the retrieving of ensembl genes");
			System.exit(1);
		}
		
		out.println(getFooter());
		out.flush();
		out.close();
	}
	
	/**
	 * The default namespace makes chrom, startpos, endpos and strand terms of the
	 * urn:lsid:uniprot.org:ontology: vocabulary.
	 */
	private String getHeader(){
		return "<?xml version=\"1.0\" encoding='UTF-8'?>\n<rdf:RDF " +
		"xmlns=\"urn:lsid:uniprot.org:ontology:\" " +
		"xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" " +
		"xmlns:owl=\"http://www.w3.org/2002/07/owl#\" " +
		"xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\">";
	}
	
	private String getFooter(){
		return "</rdf:RDF>";
	}
	
	/**
	 * Same connection scheme as the other tools: host from ENSEMBLHOST with a public default,
	 * database from ENSEMBLDB, anonymous login, and exit on any failure.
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

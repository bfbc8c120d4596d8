/*
 * Builds an LSID URN from a database name and a key by appending the key to a fixed prefix chosen
 * for that name. Null or empty input yields null with a warning, while a name with no mapping ends
 * the JVM.
 */
package fr.unice.bioinfo.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OwlUtil {

	private static Log log = LogFactory.getLog(OwlUtil.class);

	
	
	/**
	 * Matching is exact and case-sensitive. Each test is a separate if, but the name strings are
	 * all distinct, so at most one branch assigns lsid. The key is appended unchanged: dbName
	 * "EMBL" with key "X12345" yields the EMBL prefix followed directly by X12345. A new name that
	 * repeated an existing one would let the later branch win.
	 */
	static public String getLSID(String dbName, String dbKey) {

		// Missing input is a soft failure: the caller gets null and can continue, unlike the case
		// of an unknown name further down.
		if (dbName == null || dbKey == null || dbName.equals("")
				|| dbKey.equals("")) {
			log.warn(new StringBuffer().append(
					"unable to generate lsid for db=").append(dbName).append(
					" and key=").append(dbKey).toString());
			return null;
		}

		String lsid = null;
		// FB and flybase_gene_id map to the same prefix, so they produce identical LSIDs for the
		// same key.
		if (dbName.equals("FB")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:flybase:")
					.append(dbKey).toString();
		}
		if (dbName.equals("drosophila_gene")) {
			lsid = new StringBuffer().append(
					"urn:lsid:ensembl.org:drosophila_gene:").append(dbKey)
					.toString();
		}
		if (dbName.equals("flybase_gene_id")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase:")
					.append(dbKey).toString();
		}
		// These three names share the flybase-symbol prefix, and FlyBaseName_transcript below uses
		// it too, so all four give the same URN for equal keys.
		if (dbName.equals("FlyBaseName_gene")
				|| dbName.equals("drosophila_gene_id")
				|| dbName.equals("flybase_name")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-symbol:")
					.append(dbKey).toString();
		}
		if (dbName.equals("drosophila_transcript")) {
			lsid = new StringBuffer().append(
					"urn:lsid:ensembl.org:drosophila_transcript:").append(
					dbKey).toString();
		}
		if (dbName.equals("drosophila_translation")) {
			lsid = new StringBuffer().append(
					"urn:lsid:ensembl.org:drosophila_translation:").append(
					dbKey).toString();
		}
		if (dbName.equals("flybase_transcript_id")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-transcript:")
					.append(dbKey).toString();
		}
		if (dbName.equals("EMBL")) {
			lsid = new StringBuffer()
					.append("urn:lsid:uniprot.org:embl:").append(dbKey).toString();
		}
		// Both names share one prefix, so the resulting URN does not record which of the two the
		// key came from.
		if (dbName.equals("Uniprot_SWISSPROT")
				|| dbName.equals("Uniprot_SPTREMBL")) {
			lsid = new StringBuffer()
					.append("urn:lsid:uniprot.org.lsid.biopathways.org:uniprot:")
					.append(dbKey).toString();
		}
		if (dbName.equals("protein_id")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org:embl-protein_id:").append(dbKey)
					.toString();
		}
		if (dbName.equals("FlyBaseORFNames")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-orf:")
					.append(dbKey).toString();
		}
		if (dbName.equals("FlyBaseName_translations")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-translation_symbol:")
					.append(dbKey).toString();
		}
		if (dbName.equals("drosophila_translation_id")) {
			lsid = new StringBuffer()
					.append(
							"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-translation:")
					.append(dbKey).toString();
		}
		if (dbName.equals("flybase_polypeptide_id")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-polypeptide:").append(
					dbKey).toString();
		}
		if (dbName.equals("FlyBaseSynonyms")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-synonym:").append(
					dbKey).toString();
		}
		if (dbName.equals("flybase_annotation_id")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-annotation:").append(
					dbKey).toString();
		}
		if (dbName.equals("gadfly_transcript_cgid")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:gadfly-transcript-id:").append(
					dbKey).toString();
		}
		// Unlike most entries, this prefix has no database segment between the authority and the
		// key.
		if(dbName.equals("PDB"))
		{
			lsid = new StringBuffer()
				.append("urn:lsid:pdb.org:").append(dbKey).toString(); 
		}
			if(dbName.equals("MIM"))
		{
			lsid = new StringBuffer().append("urn:lsid:uniprot.org:mim:")
					.append(dbKey).toString();
		}
		if(dbName.equals("AFFY_Drosophila_2"))
		{
			lsid = new StringBuffer().append("urn:lsid:affymetrix.com:probeset.drosophila-genome-2.0:")
					.append(dbKey).toString();
		}
		if(dbName.equals("AFFY_DrosGenome1"))
		{
			lsid = new StringBuffer().append("urn:lsid:affymetrix.com:probeset.drosophila-genome:")
					.append(dbKey).toString();
		}
		if(dbName.equals("UniGene"))
		{
			lsid = new StringBuffer().append("urn:lsid:uniprot.org.lsid.biopathways.org:unigene:")
					.append(dbKey).toString();
		}
		if (dbName.equals("FlyBaseName_transcript")) {
			lsid = new StringBuffer().append(
					"urn:lsid:uniprot.org.lsid.biopathways.org:flybase-symbol:")
					.append(dbKey).toString();
		}
		if(dbName.equals("EntrezGene"))
		{
			lsid = new StringBuffer().append("urn:lsid:uniprot.org.lsid.biopathways.org:entrez-gene:")
					.append(dbKey).toString();
		}
		if(dbName.equals("RefSeq_peptide"))
		{
			lsid = new StringBuffer().append("urn:lsid:ncbi.nlm.nih.gov:refseq:")
					.append(dbKey).toString();
		}	
		if(dbName.equals("Interpro"))
		{
			lsid = new StringBuffer().append("urn:lsid:uniprot.org.lsid.biopathways.org:interpro:")
					.append(dbKey).toString();
		}
		// Reached for any name not listed above: the message goes to standard error and the JVM
		// exits with status 1, so callers never receive null for an unknown database.
		if (lsid == null) {
			System.err.println(new StringBuffer().append("unable to generate lsid for db=").append(dbName).append(" and key=").append(dbKey).toString());
			System.exit(1);
		}
		return lsid;
	}
}

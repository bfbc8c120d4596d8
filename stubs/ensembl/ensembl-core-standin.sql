-- Stand-in for the Ensembl core database (public MySQL server) that the example programs of
-- fr.unice.bioinfo.examples read: only the tables and columns their queries name, for the local
-- MariaDB. The rows are input data (a small genome: fr/src/test/resources/ensembl/genome.sql);
-- load both with stubs/ensembl/load.sh.
DROP TABLE IF EXISTS seq_region, karyotype, gene, gene_stable_id, transcript, translation,
  object_xref, xref, external_db;
CREATE TABLE seq_region (seq_region_id INT PRIMARY KEY, name VARCHAR(40));
CREATE TABLE karyotype (seq_region_id INT, seq_region_start INT, seq_region_end INT,
  band VARCHAR(40));
CREATE TABLE gene (gene_id INT PRIMARY KEY, seq_region_id INT, seq_region_start INT,
  seq_region_end INT, seq_region_strand TINYINT);
CREATE TABLE gene_stable_id (gene_id INT PRIMARY KEY, stable_id VARCHAR(128));
CREATE TABLE transcript (transcript_id INT PRIMARY KEY, gene_id INT);
CREATE TABLE translation (translation_id INT PRIMARY KEY, transcript_id INT);
CREATE TABLE object_xref (ensembl_id INT, ensembl_object_type VARCHAR(20), xref_id INT);
CREATE TABLE xref (xref_id INT PRIMARY KEY, external_db_id INT, dbprimary_acc VARCHAR(40));
CREATE TABLE external_db (external_db_id INT PRIMARY KEY, db_name VARCHAR(28));

package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

import junit.framework.TestCase;

/**
 * The readers' test data (lab.owl, lab.rdf), copied with "http://example.org/lab" replaced by a
 * name of this run, so that every run imports resources of its own; the store is read back
 * through the factory in a new session.
 */
public abstract class LabData extends TestCase {

	protected ResourceFactory rf;

	/** This run's namespace, "http://example.org/lab<n>#". */
	protected String lab;

	protected void setUp() throws Exception {
		rf = AllontoFactory.getResourceFactory();
		lab = "http://example.org/lab" + System.nanoTime() + "#";
	}

	protected File copy(String resource) throws Exception {
		return copy(resource, "http://example.org/lab", lab.substring(0, lab.length() - 1));
	}

	protected File copy(String resource, String from, String to) throws Exception {
		InputStream in = getClass().getResourceAsStream(resource);
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replace(from, to);
		in.close();
		File file = File.createTempFile("lab", resource.substring(resource.indexOf('.')));
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	protected Resource lab(String name) throws Exception {
		return rf.getResource(lab + name);
	}

	/** Commits what the readers wrote and opens a session whose reads go to the database. */
	protected void newSession() throws Exception {
		HibernateUtil.createDefaultSession();
	}

	protected int count(String sql, String[] params) throws Exception {
		PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			stmt.setString(i + 1, params[i]);
		}
		ResultSet rs = stmt.executeQuery();
		rs.next();
		int count = rs.getInt(1);
		stmt.close();
		return count;
	}

	/**
	 * Rows, in the store, for this run's resources and for the statements from them to anything
	 * but a blank node (a file read again brings new blank nodes), and context switches of no arc.
	 */
	protected String rows() throws Exception {
		String[] mine = {lab + "%"};
		return count("select count(*) from resource where acc like ?", mine) + " resources, "
			+ count("select count(*) from connector2entity c join cs2c on cs2c.target_id=c.connector_id"
				+ " join arc on arc.target_id=cs2c.source_id join resource s on s.id=arc.source_id"
				+ " left join resource o on o.id=c.target_id where s.acc like ? and (o.id is null or o.concrete=1)",
				mine) + " targets, " + count("select count(*) from contextswitch c left join arc on arc.target_id=c.id"
				+ " where arc.target_id is null", new String[0]) + " loose switches";
	}

	/** How often the statement is stored, in any context. */
	protected int stored(String subject, String property, String target) throws Exception {
		return count("select count(*) from arc join resource s on s.id=arc.source_id"
			+ " join resource p on p.id=arc.property_id join cs2c on cs2c.source_id=arc.target_id"
			+ " join connector2entity c on c.connector_id=cs2c.target_id join resource o on o.id=c.target_id"
			+ " where s.acc=? and p.acc=? and o.acc=?", new String[] {lab + subject, lab + property, lab + target});
	}

	protected static int lines(File file) throws Exception {
		LineNumberReader in = new LineNumberReader(new FileReader(file));
		while (in.readLine() != null) {
		}
		in.close();
		return in.getLineNumber();
	}
}

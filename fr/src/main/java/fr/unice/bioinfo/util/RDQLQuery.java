/*
 * Command-line tool that reads an RDQL query from standard input and runs it through OwlQuery
 * inside a default Hibernate session. It prints the elapsed time, the result count and up to
 * maxResults tuples, one per line.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.StringValue;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RDQLQuery {

	private static Log log = LogFactory.getLog(RDQLQuery.class);

	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

	static int maxResults = 100;

	
	public static void main(String[] args) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line = null;
		StringBuffer sb = new StringBuffer();
		// Every line is echoed to standard error. Lines starting with # are dropped, and the rest
		// are joined with single spaces, so a multi-line query becomes one string.
		while ((line = in.readLine()) !=null){
			System.err.println(line);
			if (!line.startsWith("#")) {
				sb.append(line);
				sb.append(" ");
			}
		}
		// Empty input only prints a warning; the empty query is still run.
		if (sb.length() == 0) System.err.println("RDQLQuery: an input stream must be specified");

		try {
			HibernateUtil.createDefaultSession();
			HibernateUtil.currentSession();
			doQuery(sb.toString());
			HibernateUtil.closeSession();
		} catch (HibernateException he) {
			he.printStackTrace();
		}
	}

	
	private static void doQuery(String q) throws AllontoException {
	
		OwlQuery oquery = new OwlQuery();
		oquery.setRDQLQuery(q);
		long t=System.currentTimeMillis();
		oquery.prepareQuery();
		Set results = oquery.getResults();
		int nbResults = results.size();
		// The timing covers prepareQuery and getResults, not the printing below.
		t = System.currentTimeMillis() - t;
		System.out.println("#### " + nbResults + " results found in " + t + " ms");
		if (nbResults > maxResults)
			System.out.println("#### displaying first " + maxResults + " results" );
		Iterator it = results.iterator();
		// hasNext is tested first, so an exhausted set stops without a decrement. With maxResults
		// at 100 and 150 results, 100 rows print and the counter ends at -1.
		while(it.hasNext() && maxResults-- != 0) {
			Entity[] tuple = (Entity[])(it.next());
			for (int i=0; i< tuple.length ; i++) {
					String ident=null;
				// A string value prints its text and a resource prints its acc; any other entity
				// prints as null.
				if (tuple[i] instanceof StringValue)
					ident = ((StringValue) tuple[i]).getValue();
				else
					if (tuple[i] instanceof Resource)
						ident = ((Resource) tuple[i]).getAcc();
					
				System.out.print(ident + " | ");
			}
			System.out.println("");
		}
	}

}

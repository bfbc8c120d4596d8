/*
 * Reads a query description from standard input, builds an OwlQuery from it, runs it inside a
 * Hibernate session and prints the matching tuples. Lines starting with "#" are ignored, each
 * "VAR=" line adds a result variable, and each "QUERY=" line adds one parenthesised triple or
 * quadruple. Result variables are set only once input ends. doQuery then prepares the query,
 * fetches the result set and prints at most maxResults tuples.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ContextualQuery describes an interrogation of specific context model.
 * a query is composed by an array of triples.
 */

public class ContextualQuery {

    /**
     * le logger
     */
    private static Log log = LogFactory.getLog(ContextualQuery.class);

    /**
     * Factory used to create rdf resources
     */
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    /**
     * Main function to test and give example of use
     *
     * @args nothing is expected on args
     */
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        StringBuffer resource = new StringBuffer();
        OwlQuery oquery = new OwlQuery();
        List queryVars = new ArrayList();
        String line;

        while ((line = in.readLine()) != null) {
            // Every line, comments included, is echoed to standard error before being interpreted.
            System.err.println(line);
            if (!line.startsWith("#")) {
                if (line.startsWith("VAR=")) {

                    String var = line.substring(4);
                    queryVars.add(var.trim());
                }
                if (line.startsWith("QUERY=")) {
                    String query = line.substring(6);
                    if (query.startsWith("(") && query.endsWith(")")) {
                    }
                    else {
                        System.out.println("query must be enclosed with braces");
                        System.exit(1);
                    }
                    // Removes the enclosing parentheses, so "(a, p, b)" becomes "a, p, b" and
                    // splits into the three trimmed tokens "a", "p" and "b".
                    query = query.substring(1, query.length() - 1);
                    StringTokenizer st = new StringTokenizer(query, ",");
                    int nbtokens = st.countTokens();
                    // StringTokenizer skips empty fields, so "(a,,b)" yields only two tokens and
                    // makes the program exit.
                    if (nbtokens >= 3 && nbtokens <= 4) {
                    }
                    else {
                        System.err.println("a query must be composed of 3 or four elements");
                        System.exit(1);

                    }

                    String subject = st.nextToken().trim();
                    String property = st.nextToken().trim();
                    String target = st.nextToken().trim();
                    // The context stays null when only three elements are given.
                    String context = null;
                    if (st.hasMoreTokens()) {
                        context = st.nextToken().trim();
                    }
                    oquery.addQuery(subject, property, target, context);
                }
            }
        }
        // Variable names are kept in the order their VAR lines appeared.
        oquery.setResultVars(queryVars);

        try {
//
//  Initialize hibernate by instantiating a session
//
            HibernateUtil.createDefaultSession();
            HibernateUtil.currentSession();

//
// Retrieve the results of the query
//
            doQuery(oquery);

            HibernateUtil.closeSession();

        }
        catch (HibernateException he) {
            he.printStackTrace();
        }
    }

    /**
     * <p>Execute the query</p>
     *
     * @param oquery the query
     * @throws AllontoException in case of problem when executing the query
     */
    private static void doQuery(OwlQuery oquery
    ) throws AllontoException {

        long t = System.currentTimeMillis();
        oquery.prepareQuery();
        Set results = oquery.getResultsAcc();
        int nbResults = results.size();
        // The elapsed time covers prepareQuery and getResultsAcc only, not the printing below.
        t = System.currentTimeMillis() - t;
        System.out.println("#### " + nbResults + " results found in " + t + " ms");
        // The notice appears only when the result count exceeds the cap, for example 150 results
        // with a cap of 100.
        if (nbResults > maxResults) {
            System.out.println("#### displaying first " + maxResults + " results");
        }
        Iterator it = results.iterator();
        // hasNext is tested first, so the counter is not decremented once results run out. The
        // post-decrement of the static field lets exactly maxResults tuples print, and it leaves
        // the field lowered for any later call. A negative cap never reaches zero, so every tuple
        // prints.
        while (it.hasNext() && maxResults-- != 0) {
            String[] tuple = (String[]) it.next();
            for (int i = 0; i < tuple.length; i++) {
                String ident = tuple[i];
                System.out.print(ident + " | ");
            }
            System.out.println("");
        }
    }

    /**
     * The maximum number of result tuples that doQuery prints.
     */
    static int maxResults = 100;
}

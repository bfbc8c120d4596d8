package fr.unice.bioinfo.util;

import com.hp.hpl.jena.rdf.arp.ALiteral;
import com.hp.hpl.jena.rdf.arp.ARP;
import com.hp.hpl.jena.rdf.arp.AResource;
import com.hp.hpl.jena.rdf.arp.ParseException;
import com.hp.hpl.jena.rdf.arp.StatementHandler;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.hibernate.HibernateException;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>Parses a RDF file and inserts it into allonto.</p>
 * <p>Uses ARP the Jena RDF parser for parsing the RDF.</p>
 */
public class RdfReader extends SWReader {

    /** Logger */
    private static Log log = LogFactory.getLog(RdfReader.class);

    /** Resource factory used to fetch special resources */
    private static ResourceFactory resourceFactory = AllontoFactory.
        getResourceFactory();

    /** Optional writer receiving every processed quad */
    private static PrintWriter out = null;

    /** Identifier for property true */
    static int truePropertyId = 0;

    /** Identifier for global context */
    static int globalContextId = 0;

    /** Identifier for property inverse of */
    static int inversePropertyId = 0;

    /** Identifier for added bias property */
    static int dataSourceId = 0;

    /** Identifier for predifined type property. */
    int typePropertyId = 0;

    /** Accession for property true */
    String truePropertyAcc = null;

    /** Accession for global context */
    static String globalContextAcc = null;

    /** Accession for added bias property */
    static String dataSourceAcc = null;

    /** Accession for property inverse of */
    static String inversePropertyAcc = null;

    /** Accession for property type */
    static String typePropertyAcc = null;

    /** Accession for property transitive */
    String transitivePropertyAcc = null;

    /** Fields on which new resources will be stored. */
    private static Map variables = new Hashtable();

    /** Stored informations for mapping statements. */
    private static Map mappingFromSubjects = new Hashtable();
    private static Map mappingFromPredicates = new Hashtable();
    private static Map mappingFromObjects = new Hashtable();

    /** Values to be inserted in the DB. Key is the table in which info must be inserted. */
    private static Map insertValues = new Hashtable();

    /** Names of the colums in all tables. Key is table name, value is (columns). */
    private static Map tableColumnNames = new Hashtable();

    /** Stores identifiers for properties whose inverse have already been found. */
    private static Map knownInversePredicates = new Hashtable();

    /**
     * Single cache for ids and arc maps, persisting across parse calls in the same JVM.
     */
    private static Cache dbEntries = null;
    private static CacheManager manager = null;

    /** Predicates to be ignored */
    private static List ignoredPredicates = null;

    /** Content of xml:base entry */

    private String xmlBase = null;

    /** XML parser instance */

    private static ARP arp = null;


    /**
     * Holds the last ordinary statement until the next statement shows whether it is reified.
     */
    private static String memoSubject = null;
    private static boolean memoSubjectIsConcrete = true;
    private static String memoPredicate = null;
    private static String memoObject = null;
    private static boolean memoObjectIsConcrete = true;

    /**
     * Prefix of the blank nodes' accessions, e.g. "58:" in "58:A0": max(id) as read when this parse
     * began. The parser's blank-node ids start again in each run and rdf:nodeID names belong to
     * their file, so without it the blank nodes of two files would be merged.
     */
    private static String anonymousPrefix = "";

    private static Statement stmt = null;


    /**
     * Parses a RDF file and inserts its content into Allonto.
     * The name of the file (including the path relative to directory where the command runs)
     * must be specified through system property OWL_FILE.
     * A name of a bias data source (e.g. SwissProt) can be specified through system property DATA_SOURCE
     */
    public static void main(String[] args) throws AllontoException {
        RdfReader instance = new RdfReader();

        try {
            HibernateUtil.createDefaultSession();
        } catch (HibernateException he) {
            he.printStackTrace();
        }

        dataSourceAcc = System.getProperty("DATA_SOURCE");
        // An empty DATA_SOURCE is treated as absent.
        if (dataSourceAcc == null || dataSourceAcc.equals("")) dataSourceAcc = null;
        String owlFile = System.getProperty("OWL_FILE");

        String outFile = System.getProperty("OUT_FILE");
        if (outFile != null && !outFile.equals("")) {
            try {
                // The quad trace is appended to the file, not overwritten.
                out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, true)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        instance.parse(owlFile);

        try {
            HibernateUtil.closeSession();
            log.info("done...");
        } catch (HibernateException he) {
            he.printStackTrace();
        }

        if (out != null) out.close();

        // The counter file is overwritten with the count from the last parse, which is 0 if the
        // file could not be opened.
        String counterFile = System.getProperty("COUNTER_FILE");
        if (counterFile != null && !counterFile.equals("")) {
            try {
                PrintWriter outCount = new PrintWriter(new BufferedWriter(new FileWriter(counterFile, false)));
                outCount.println(nbStatements);
                outCount.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Uses default Allonto configuration object.
     * @see fr.unice.bioinfo.util.RdfReader#parse(String, Configuration)
     */
    public int parse(String owlFile) throws AllontoException {
        // Resets the shared counter incremented by the statement handlers. The local variable
        // below only holds the returned value.
        nbStatements = 0;
        Configuration configuration = (AllontoFactory.getConfig()).getConfiguration();

        if (configuration == null) configuration = new BaseConfiguration();

        int nbStatements = 0;

        try {
            nbStatements = this.parse(owlFile, configuration);
        } catch (AllontoException e) {
            e.printStackTrace();
        } catch (CacheException e) {
            e.printStackTrace();
        }
        return nbStatements;
    }

    /**
     * Parses a RDF file and call the execution of queries reproducing
     * the graph structure of this file in the DB.
     * It generates the successive steps by executing SQL insert queries.
     * @param owlFile URL or file path of RDF file to be inserted
     * @return number of triples the parser could successfully read
     * @throws AllontoException
     */
    public int parse(String owlFile, Configuration configuration) throws AllontoException {
        if (manager == null) {
            manager = CacheManager.create();
            dbEntries = manager.getCache("fr.unice.bioinfo.util.RdfReader.dbEntryCache");
        }
        log.info("processing owl file=" + owlFile);
        this.fireOwlParsingEvent("processing owl file=" + owlFile);
        try {
            stmt = HibernateUtil.currentSession().connection().createStatement();
        } catch (HibernateException e1) {
            e1.printStackTrace();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // init uses the cache and the statement opened above, so it must run after both are set.
        this.init();
        this.init(configuration);
        // The lock has to be taken before max(id) is read and kept until every buffered insert has
        // run. Ids are handed out in memory, so another writer inserting into entity in between
        // could produce the same id twice.
        this.executeSQL("LOCK TABLES arc WRITE, connector WRITE, connector2entity WRITE, context WRITE, contextswitch WRITE, cs2c WRITE, entity WRITE, resource WRITE, resourcetype WRITE, stringvalue WRITE");

        try {
            // An aggregate always returns one row. On an empty table max is NULL, getInt reads it
            // as 0, and the first entity created gets id 1.
            ResultSet res = stmt.executeQuery("SELECT max(id) FROM entity");
            if (res.first()) {
                lastEntityId = res.getInt(1);
                anonymousPrefix = lastEntityId + ":";
            } else {
                log.fatal("cannot retrieve last entity id used");
                System.exit(1);
            }
            res.close();
        } catch (SQLException e) {
            e.printStackTrace();
            System.exit(1);
        }

        arp = new ARP();
        arp.getHandlers().setStatementHandler(new StatementSink());

        InputStream in = null;
        URL url = null;
        String baseURL = null;

        try {
            File ff = new File(owlFile);
            in = new FileInputStream(ff);
            url = ff.toURL();
            baseURL = url.toExternalForm();
            if (baseURL.startsWith("file:/") && !baseURL.startsWith("file://")) baseURL = "file://" + baseURL.substring(5);
        } catch (Exception ignore) {
            try {
                url = new URL(owlFile);
                in = url.openStream();
                baseURL = url.toExternalForm();
            } catch (Exception e) {
                System.err.println("ARP: Failed to open: " + owlFile);
                System.err.println("    " + ParseException.formatMessage(ignore));
                System.err.println("    " + ParseException.formatMessage(e));

                // The tables were locked above, so this early exit must unlock them before
                // returning 0.
                this.executeSQL("UNLOCK TABLES");
                try {
                    stmt.close();
                } catch (SQLException e1) {}
                return 0;
            }
        }

        this.processStatements(in, baseURL, owlFile);
        if (memoSubject != null) {
            processQuad(memoSubject, memoSubjectIsConcrete, memoPredicate, memoObject, memoObjectIsConcrete, null);
            memoSubject = null;
        }
        this.executeInserts();
        this.executeSQL("UNLOCK TABLES");
        try {
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        resourceFactory.emptyCache();
        
        return nbStatements;
    }

    /**
     * Performs initialization.
     */
    private void init() throws AllontoException {

        //être certain de ne garder aucun cache
        resourceFactory.emptyCache();

        resourceFactory.setMemoryCached(false);

        inversePropertyAcc = resourceFactory.getInverseProperty().getAcc();
        truePropertyAcc = resourceFactory.getTrueProperty().getAcc();

        typePropertyAcc = resourceFactory.getTypeProperty().getAcc();
        transitivePropertyAcc = resourceFactory.getTransitiveProperty().getAcc();

        // The special properties are resolved with mustCreate so they get ids even on an empty
        // database.
        inversePropertyId = ((Integer) this.getResource(inversePropertyAcc, true, true)[0]).intValue();

        truePropertyId = ((Integer) this.getResource(truePropertyAcc, true, true)[0]).intValue();

        typePropertyId = ((Integer) this.getResource(typePropertyAcc, true, true)[0]).intValue();

        // With DATA_SOURCE set, that resource is both the origin of every new context and the
        // global context, whose own origin is the true property as for the factory's global
        // context. Otherwise the true property is the origin and the factory's global context is
        // used. dataSourceId must be set before getContext, which writes it into context rows.
        // The factory creates the data source, as it does the well-known resources: ids are
        // only handed out here once max(id) is read.
        if (dataSourceAcc != null) {
            resourceFactory.getResource(dataSourceAcc, true);
            dataSourceId = truePropertyId;
            globalContextAcc = dataSourceAcc;
            globalContextId = this.getContext(globalContextAcc, true);
            dataSourceId = globalContextId;
        } else {
            dataSourceId = truePropertyId;
            globalContextAcc = resourceFactory.getGlobalContext().getAcc();
            globalContextId = this.getContext(globalContextAcc, true);
        }
        
        // The column lists must match the tuple order used in the addInsertValue calls.
        tableColumnNames.put("resourcetype", "(resource_id, resourcetype_id)");
        tableColumnNames.put("resource", "(id, acc, concrete)");
        tableColumnNames.put("context", "(id, time, start, origin)");
        tableColumnNames.put("stringvalue", "(id, value)");
        tableColumnNames.put("contextswitch", "(id)");
        tableColumnNames.put("arc", "(source_id, target_id, property_id)");
        tableColumnNames.put("connector", "(id)");
        tableColumnNames.put("cs2c", "(source_id, target_id, property_id)");
        tableColumnNames.put("connector2entity", "(connector_id, target_id)");
        tableColumnNames.put("entity", "(id)");
    }

    /**
     * Reads the configuration in order to store the ignored predicates,
     * the defined variables and the statement mappings.
     */
    private void init(Configuration configuration) throws AllontoException {
        ignoredPredicates = configuration.getList("ignored.predicate");

        List al = null;
        String varName = null;
        String varIdent = null;
        Resource varResource = null;
        String matchingSubjectId = null;
        String matchingPredicateId = null;
        String matchingObjectId = null;
        Object matchingSubject = null;
        Object matchingPredicate = null;
        Object matchingObject = null;
        String createdSubjectId = null;
        String createdPredicateId = null;
        String createdObjectId = null;
        Object createdSubject = null;
        Object createdPredicate = null;
        Object createdObject = null;

        Object o = configuration.getList("statementsCreation.defvar[@name]");
        if (o instanceof Collection) {
            al = new ArrayList((Collection) o);
            for (int counter = 0; counter < al.size(); counter++) {
                varName =
                        configuration.getString("statementsCreation.defvar("
                                + counter + ")[@name]");
                varIdent =
                        configuration.getString("statementsCreation.defvar("
                                + counter + ")[@ident]");
                
                varResource = resourceFactory.getResource(varIdent);
                if (varResource != null) {
                    variables.put(varName, varResource);
                }
            }
        }
        o = configuration.getList("statementsCreation.map.whenFound.subject[@ident]");
        if (o instanceof Collection) {
            al = new ArrayList((Collection) o);

            for (int counter = 0; counter < al.size(); counter++) {
                
                matchingSubjectId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").whenFound.subject[@ident]");
                matchingPredicateId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").whenFound.predicate[@ident]");
                matchingObjectId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").whenFound.object[@ident]");
                createdSubjectId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").thenCreates.subject[@ident]");
                createdPredicateId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").thenCreates.predicate[@ident]");
                createdObjectId =
                        configuration.getString("statementsCreation.map("
                                + counter + ").thenCreates.object[@ident]");

                // An ident that names a defvar is replaced by its Resource; otherwise the ident
                // string itself is kept, as a placeholder that matches any part.
                matchingSubject = variables.get(matchingSubjectId);
                if (matchingSubject == null) {
                    matchingSubject = matchingSubjectId;
                }
                matchingPredicate = variables.get(matchingPredicateId);
                if (matchingPredicate == null) {
                    matchingPredicate = matchingPredicateId;
                }
                matchingObject = variables.get(matchingObjectId);
                if (matchingObject == null) {
                    matchingObject = matchingObjectId;
                }

                createdSubject = variables.get(createdSubjectId);
                if (createdSubject == null) {
                    createdSubject = createdSubjectId;
                }
                createdPredicate = variables.get(createdPredicateId);
                if (createdPredicate == null) {
                    createdPredicate = createdPredicateId;
                }
                createdObject = variables.get(createdObjectId);
                if (createdObject == null) {
                    createdObject = createdObjectId;
                }

                Object[] mappingTuple = {matchingSubject, matchingPredicate,
                                         matchingObject, createdSubjectId,
                                         createdPredicateId, createdObjectId
                };
                // A tuple is stored only under the accession of the first of subject, predicate or
                // object that names a defined variable. Tuples naming none are dropped, and a later
                // tuple with the same key replaces the earlier one.
                if (matchingSubject instanceof Resource) {
                    mappingFromSubjects.put(matchingSubject.toString(), mappingTuple);
                } else if (matchingPredicate instanceof Resource) {
                    mappingFromPredicates.put(matchingPredicate.toString(), mappingTuple);
                } else if (matchingObject instanceof Resource) {
                    mappingFromObjects.put(matchingObject.toString(), mappingTuple);
                }
            }
        }
    }

    /**
     * Runs the ARP parser on the given stream, using the stored xml:base if any.
     */
    private void processStatements(InputStream in, String xmlBasex, String surl) {
        String xmlBasey = xmlBase == null ? xmlBasex : xmlBase;
        try {
            // Statements delivered before a parse error have already been handled. Parse errors
            // are dropped without a message.
            arp.load(in, xmlBasey);
        } catch (IOException e) {
            System.err.println("Error: " + surl + ": " + ParseException.formatMessage(e));
        } catch (SAXParseException e) {
            // ignored
        } catch (SAXException sax) {
            System.err.println("Error: " + surl + ": " + ParseException.formatMessage(sax));
        }
    }

    /** Handler for receiving statements. */
    private static class StatementSink implements StatementHandler {

        /** Handles a statement when object is a resource. */
        public void statement(AResource subj, AResource pred, AResource obj) {
            // The count includes statements later skipped for an ignored predicate.
            nbStatements++;
            if ((++ImportTask.totalStatements % ImportTask.statFreq) == 0) {
                ImportTask.printStats();
            }
            String predicateAcc = pred.getURI();
            if (predicateAcc == null) {
                log.fatal(
                        "the following predicate is not an URI: " + pred);
                System.exit(1);
            }
            // Ignored predicates are skipped before any resource is looked up or created.
            if (ignoredPredicates.contains(predicateAcc)) {
                return;
            }
            String subjectAcc = null;
            boolean subjectIsConcrete = true;
            if (subj.isAnonymous()) {
                subjectAcc = anonymousPrefix + subj.getAnonymousID();
                subjectIsConcrete = false;
            } else {
                subjectAcc = subj.getURI();
                if (subjectAcc == null) {
                    log.fatal(
                            "the following subject has no URI: " +
                            subj);
                    System.exit(1);
                }
            }

            String objectAcc = null;
            boolean objectIsConcrete = true;
            if (obj.isAnonymous()) {
                objectAcc = anonymousPrefix + obj.getAnonymousID();
                objectIsConcrete = false;
            } else {
                objectAcc = obj.getURI();
                if (objectAcc == null) {
                    log.fatal(
                            "the following resource has no URI: " +
                            obj);
                    System.exit(1);
                }
            }
            if (objectAcc == null) {
                return;
            }

            try {
                processQuad(subjectAcc, subjectIsConcrete,
                        predicateAcc, objectAcc, objectIsConcrete);
            } catch (AllontoException e) {
                e.printStackTrace();
            }
        }

        /** Handles a statement when object is a literal. */
        public void statement(AResource subj, AResource pred, ALiteral lit) {
            nbStatements++;
            if ((++ImportTask.totalStatements % ImportTask.statFreq) == 0) {
                ImportTask.printStats();
            }
            String predicateAcc = pred.getURI();
            if (predicateAcc == null) {
                log.fatal("the following predicate is not an URI: " + pred);
                System.exit(1);
            }
            if (ignoredPredicates.contains(predicateAcc)) {
                return;
            }

            String subjectAcc = null;
            boolean subjectIsConcrete = true;
            if (subj.isAnonymous()) {
                subjectAcc = anonymousPrefix + subj.getAnonymousID();
                subjectIsConcrete = false;
            } else {
                subjectAcc = subj.getURI();
                if (subjectAcc == null) {
                    log.
                            fatal("the following subject has no URI: " +
                            subj);
                    System.exit(1);
                }
            }

            // Literals are wrapped in double quotes. addQuad uses a leading quote to tell a
            // literal from a resource accession.
            String objectAcc = ("\"" + lit.toString() + "\"");

            try {
                processQuad(subjectAcc, subjectIsConcrete,
                        predicateAcc, objectAcc, true);
            } catch (AllontoException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Handles the reading from stream, resolving Ids of resources
     * and if necessary storing a statement.
     * To handle the context switching of statements, it uses a trick. The given order of
     * statements in the file should be the following:
     * S P O
     * S P1 O1
     * _xx sub S
     * _xx pred P
     * _xx obj  O
     * _xx rdf:type  Statement
     * where P1, O1 concern a property to be assigned to the context created by _xx gathering
     * the three statements (subj, pred, obj).
     */
    private static void processQuad(String subject, boolean subjectIsConcrete, String predicate, String object,
                                    boolean objectIsConcrete) throws AllontoException {

        /* Below is for transforming statements given by anonymous resources */
        if (predicate.
                equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject")) {
            // rdf:subject, rdf:predicate and rdf:object statements are skipped
        } else
        if (predicate.
                equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate")) {
        } else
        if (predicate.
                equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object")) {
        } else if (("http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement").
                equals(object) && typePropertyAcc.equals(predicate)) {
            // Builds the reified statement: the pending ordinary statement is stored in the
            // context named by the subject of this rdf:type rdf:Statement line. The type line
            // itself is never stored. If nothing is pending, for example after two such lines in a
            // row, nothing is added, but the memo is still cleared.
            if (memoSubject != null && memoPredicate!=null && memoObject!=null) {
                processQuad(memoSubject, memoSubjectIsConcrete, memoPredicate, memoObject, memoObjectIsConcrete, subject);
            }
            memoSubject = null;
            memoPredicate = null;
            memoObject = null;
        } else {
            // One-statement lookbehind. The previous ordinary statement is only written, with a
            // null context meaning the global one, once the next ordinary statement arrives (the
            // last one, when the file ends). This is why the reification lines have to follow their
            // statement directly. For the documented order, S P O is flushed when S P1 O1 arrives,
            // and S P1 O1 is the one that gets context _xx.
            if (memoSubject != null) {
                processQuad(memoSubject, memoSubjectIsConcrete, memoPredicate, memoObject, memoObjectIsConcrete, null);
            }
            memoSubject = subject;
            memoSubjectIsConcrete = subjectIsConcrete;
            memoPredicate = predicate;
            memoObject = object;
            memoObjectIsConcrete = objectIsConcrete;
        }
    }

    private static void processQuad(String subject, boolean subjectIsConcrete, String predicate, String object,
                                    boolean objectIsConcrete, String context) throws AllontoException {
        if (out != null) {
            printout(subject, predicate, object, context);
        }
        addQuad(subject, subjectIsConcrete, predicate, object, objectIsConcrete, context);
    }

    private static void printout(String subject, String predicate, String object, String context) {
        out.println(subject + "\t" + predicate + "\t" + object +
                    "\t" + context);
    }

    /**
     * Performs the addition of a statement resolving internally the IDs of resources.
     * This method is critical as it would cause a bottleneck if the database load is high.
     * This method uses a Cache for storing the ID of the previsouly found resources.
     */
    private static void addQuad(
            String subject, boolean subjectIsConcrete,
            String predicate, String object, boolean objectIsConcrete, String context) throws AllontoException {

        int subjectId = 0;

        subjectId = ((Integer) getResource(subject, subjectIsConcrete, true)[0]).intValue();

        int predicateId = ( (Integer) getResource(predicate, true, true)[0]).intValue();

        int objectId = 0;
        // Strips the wrapping quotes, then changes inner double quotes to apostrophes and
        // backslashes to spaces. For example, a"b\c is stored as a'b c.
        if (object.startsWith("\"")) {
            object = object.substring(1, object.length() - 1);
            object = object.replace('"', '\'');
            object = object.replace('\\', ' ');
            objectId = getStringValue(object, true);
        } else {
            // Resource accessions get the same substitutions before lookup, so the stored acc can
            // differ from the URI in the file.
            object = object.replace('"', '\'');
            object = object.replace('\\', ' ');
            objectId = ( (Integer) getResource(object, objectIsConcrete, true)[0]).
                    intValue();
        }

        int contextId = 0;
        // A null context means the global context resolved in init.
        if (context == null) {
            context = globalContextAcc;
            contextId = globalContextId;
        } else {
            contextId = getContext(context, true);
        }

        addQuad(subject, subjectId, predicate, predicateId,
                object, objectId, context, contextId);
    }

    private static void addQuad(String subject, int subjectId, String predicate, int predicateId,
                                String object, int objectId, String context, int contextId) throws AllontoException {

        Object[] mappingTuple = null;
        // The subject map is tried first, then predicate, then object. The first map that has an
        // entry decides: each variable of its tuple must equal the statement's part (a plain
        // ident matches any part), and the other maps are not tried.
        if ( (mappingTuple = (Object[]) mappingFromSubjects.get(subject)) != null ||
            (mappingTuple = (Object[]) mappingFromPredicates.get(predicate)) != null ||
            (mappingTuple = (Object[]) mappingFromObjects.get(object)) != null) {
            Object matchingSubject = mappingTuple[0];
            Object matchingPredicate = mappingTuple[1];
            Object matchingObject = mappingTuple[2];
            if ((matchingSubject instanceof String || matchingSubject.toString().equals(subject)) &&
                (matchingPredicate instanceof String || matchingPredicate.toString().equals(predicate)) &&
                (matchingObject instanceof String || matchingObject.toString().equals(object))) {

                String newSubject = retrieveResource((String) mappingTuple[3],
                        matchingSubject, matchingPredicate,
                        matchingObject, subject, predicate, object);

                String newPredicate = retrieveResource((String) mappingTuple[4],
                        matchingSubject, matchingPredicate,
                        matchingObject, subject, predicate, object);

                String newObject = retrieveResource((String) mappingTuple[5],
                        matchingSubject, matchingPredicate,
                        matchingObject, subject, predicate, object);
                
				if (newObject == null) {
                                         System.err.println(
                                             "object not found : " + object);
                }
                if (newSubject == null || newPredicate == null || newObject == null) {
                    return;
                }
                subject=newSubject;
                subjectId = ((Integer) getResource(newSubject, true, true)[0]).
                            intValue();
                predicate = newPredicate;
                predicateId = ((Integer) getResource(newPredicate, true, true)[0]).
                              intValue();
                object = newObject;
                // Unlike addQuad above, only double quotes are replaced here; backslashes are
                // kept.
                if (object.startsWith("\"")) {
                    object = object.substring(1, object.length() - 1);
                    object = object.replace('"', '\'');
                    objectId = getStringValue(object, true);
                } else {
                    object = object.replace('"', '\'');
                    objectId = ( (Integer) getResource(object, true, true)[0]).
                            intValue();
                }

            }
        }

        // rdf:type statements become resourcetype rows only. They get no arc, no context and no
        // inverse.
        if (predicate.equals(typePropertyAcc)) {
            addInsertValue("resourcetype", "(" + subjectId + ","
                           + objectId + ")");
            return;
        }
        addTarget(subjectId, subject, predicateId, objectId, contextId);

        // The result is cached per predicate, with 0 meaning "no inverse", so the join runs at
        // most once per predicate while the map lives. It only sees rows already flushed to the
        // database, not those still buffered.
        Integer inversePredicate = (Integer)
                                   knownInversePredicates.get(new Integer(
                predicateId));
        int inversePredicateId = 0;
        if (inversePredicate != null) {
            inversePredicateId = inversePredicate.intValue();
        } else {
            try {
                // Follows predicate, then its inverseOf arc, then the context switch, the
                // connector and finally the entity; the target id is the inverse property.
                ResultSet res = stmt.executeQuery(
                        "SELECT connector2entity.target_id FROM arc " +
                        "INNER JOIN cs2c on arc.target_id=cs2c.source_id " +
                        "INNER JOIN connector on cs2c.target_id=connector.id " +
                        "INNER JOIN connector2entity on connector.id=connector2entity.connector_id " +
                        "WHERE arc.source_id=" + predicateId +
                        " AND arc.property_id=" + inversePropertyId);

                if (res.first()) {
                    inversePredicateId = res.getInt(1);
                    knownInversePredicates.put(new Integer(predicateId),
                            new Integer(inversePredicateId));
                } else {
                    //put a "not known" entry into the cache
                    knownInversePredicates.put(new Integer(predicateId),
                            new Integer(0));
                }
                res.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        Element literal = dbEntries.get("s-" + object);
        if (inversePredicateId != 0 && (literal == null || ((Integer) literal.getValue()).intValue() != objectId)) {
            // The mirrored arc runs from object to subject in the same context; a literal object
            // gets none. It needs an "r-" cache entry for the object's accession.
            addTarget(objectId, object, inversePredicateId, subjectId, contextId);
        }
    }

    private static String retrieveResource(String statement,
                                           Object matchingSubject,
                                           Object matchingPredicate,
                                           Object matchingObject, String subject,
                                           String predicate, String object) {
        log.info("retrieving resource for statement=" + statement);
        Object newResource = null;
        Object tokenResource = null;
        // The statement is a dot-separated path. The first token gives the start value. Each
        // further token must resolve to a Resource and is followed as a property through
        // getTarget. Tokens that are not variables are replaced by the actual subject, predicate
        // or object when they equal the matching ident.
        StringTokenizer st = new StringTokenizer(statement, ".");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            log.info("processing token=" + token);
            tokenResource = variables.get(token);
            if (tokenResource == null) {
                if (token.equals(matchingSubject)) {
                    tokenResource = subject;
                } else if (token.equals(matchingPredicate)) {
                    tokenResource = predicate;
                } else if (token.equals(matchingObject)) {
                    tokenResource = object;
                }
            }
            log.info("associated resource=" + tokenResource);
            if (newResource == null) {
                newResource = tokenResource;
            } else {
                if (tokenResource instanceof Resource) {
                    newResource = ( (Resource) newResource).getTarget(
                            (Resource) tokenResource);
                } else {
                    log.error("tokenResource " + tokenResource +
                              " cannot be utilised as a predicate");
                }
            }
        }
        if (newResource != null) {
            log.info("corresponding resource=" + newResource + " of class " +
                     newResource.getClass());
        } else {
            log.info("Failed to retrieve resource");
        }
        return (newResource == null) ? null : newResource.toString();
    }


    private static int lastEntityId = 0;

    private static int createEntity()  {
        // Every new row takes its id from this one in-memory counter, whether it is a resource,
        // string value, context, context switch or connector. It starts from max(id) read while
        // the tables are write-locked. For example, with max(id) = 500 the next four creations get
        // 501 to 504.
        lastEntityId++;
        addInsertValue("entity", "(" + lastEntityId + ")");

        return lastEntityId;
    }

    private int createEntity_bak() {
        try {
            stmt.executeUpdate("INSERT INTO entity () VALUES()");
            ResultSet keys = stmt.getGeneratedKeys();
            if (keys.first()) {
                return keys.getInt(1);
            } else {
                log.fatal("unable to create a new entity");
                System.exit(1);
            }
            keys.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static int nbStatements = 0;

    /**
     * Retreives modelling information necessary for insertion in the DB (id + outgoing arcs + connectors).
     * Resource to be retrieved can have its Id already stored in the cache. If this is the case
     * then no access to the database is done.
     * @param acc accession of the searched resource
     * @param isConcrete indicates whether the resource is not anonymous
     * @param mustCreate specifies whether the resource should be internally created if it is not known
     * @return an array of objects. The first index contains the identifier, then there are 2 maps, one containing outgoing arcs
     * and a second one containing the connectors outgoing of each of these arcs.
     */
    private static Object[] getResource(String acc, boolean isConcrete, boolean mustCreate) {
        // Returns {Integer id, property id to context switch id, "contextSwitchId-contextId" to
        // connector id}. New resources exist only in these maps and in the insert buffers until
        // flushed.
        int key = 0;
        int concreteFlag = 0;
        Element el =
                dbEntries.get("r-" + acc);
        if (el != null) {
            return (Object[]) el.getValue();
        }
        try {
            Map arcMap = new Hashtable();
            Map cs2cMap = new Hashtable();
            ResultSet res = stmt.executeQuery(
                    "SELECT id FROM resource WHERE acc=" + quote(acc));
            if (res.first()) {
                key = res.getInt(1);
                // retrieves the already stored information about all arcs
                // from this resource.
                res = stmt.executeQuery(
                        "SELECT arc.property_id, cs2c.source_id, cs2c.property_id, cs2c.target_id FROM arc " +
                        "INNER JOIN cs2c " +
                        "ON cs2c.source_id=arc.target_id " +
                        "WHERE arc.source_id=" + key);
                while (res.next()) {
                    int prop_id = res.getInt(1);
                    int cs_id = res.getInt(2);
                    int c_id = res.getInt(3);
                    int con_id = res.getInt(4);
                    arcMap.put(new Integer(prop_id),
                               new Integer(cs_id));
                    cs2cMap.put(cs_id + "-" + c_id,
                                new Integer(con_id));
                }
            }
            res.close();
            Object[] memo = {new Integer(key), arcMap, cs2cMap
            };
            // The lookup result is cached before any creation. It is replaced at 893 when a new
            // resource is created.
            dbEntries.put(new Element("r-" + acc, memo));

            if (key > 0) {
                return memo;
            }

            if (!mustCreate) {
                return memo;
            }
            key = createEntity();
            // Anonymous nodes are stored with concrete = 0 and their parser-assigned id, after the
            // parse's prefix, as acc.
            concreteFlag = (isConcrete) ? 1 : 0;
            addInsertValue("resource", "(" + key + "," + quote(acc) + "," +
                           concreteFlag + ")");

            memo = new Object[]{new Integer(key), arcMap, cs2cMap};
            dbEntries.put(new Element("r-" + acc, memo));
            return memo;

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static int getContext(String acc, boolean mustCreate) {
        int key = 0;
        Element el =
                dbEntries.get("c-" + acc);
        if (el != null) {
            return ( (Integer) el.getValue()).intValue();
        }
        el = dbEntries.get("r-" + acc);
        if (el != null) {
            key = ( (Integer) ( (Object[]) el.getValue())[0]).intValue();
        } else {
            try {
                ResultSet res = stmt.executeQuery(
                        "SELECT id FROM resource WHERE acc=" + quote(acc));
                if (res.first()) {
                    key = res.getInt(1);
                }
                res.close();

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if (!mustCreate) {
            return key;
        }

        // A context reuses the resource with the same accession if one exists; otherwise a
        // concrete resource is created for it. The context row is (id, time 0, start 1, origin
        // dataSourceId).
        if (key == 0) {
            key = ((Integer) getResource(acc, true, true)[0]).intValue();
        }
        addInsertValue("context",
                    "(" + key + ",0,1," + dataSourceId + ")");
        dbEntries.put(new Element("c-" + acc, new Integer(key)));

        return key;
    }

    /**
     * Retreives the ID of a string value.
     * String value to be retrieved can have its Id already stored in the cache. If this is the case
     * then no access to the database is done.
     * @param value string value to be retrieved
     * @param mustCreate specifies whether the value should be internally created if it is not known
     * @return unique identifier of the string value
     */
    private static int getStringValue(String value, boolean mustCreate) {
        // Keys are prefixed "r-", "c-" or "s-" so resources, contexts and string values can share
        // one cache.
        Element el = dbEntries.get("s-" + value);
        if (el != null) {
            return ( (Integer) el.getValue()).intValue();
        }
        try {
            ResultSet res = stmt.executeQuery(
                    "SELECT id FROM stringvalue WHERE value=" + quote(value));
            int key = 0;
            if (res.first()) {
                key = res.getInt(1);
            } else {
                if (!mustCreate) {
                    return 0;
                }

                // String values take their ids from the same entity counter as resources.
                key = createEntity();
                addInsertValue("stringvalue", "(" + key + "," + quote(value) + ")");
            }
            dbEntries.put(new Element("s-" + value, new Integer(key)));
            res.close();
            return key;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the given text as a double-quoted SQL string literal.
     */
    private static String quote(String value) {
        // Writes a double-quoted SQL literal, doubling inner quotes and escaping backslashes. For
        // example, a"b\c becomes "a""b\\c".
        StringBuffer sb = new StringBuffer(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '"') {
                sb.append("\"\"");
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private static void executeSQL(String sql) {
        try {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds insert values on the list of insert values to be performed on a specified table.
     * @param tableName name of a table in Allonto
     * @param newValues insert values to be added
     */
    private static void addInsertValue(String tableName, String newValues) {
        StringBuffer values = (StringBuffer) insertValues.get(tableName);
        if (values == null) {
            // Capacity sits just above the flush threshold, so a buffer normally reaches it
            // without growing.
            values = new StringBuffer(101000);
            values.append(newValues);
        } else {
            values.append(",");
            values.append(newValues);
        }
        insertValues.put(tableName, values);

        // Each table's rows are sent as one multi-row INSERT once its buffer passes 100000
        // characters. Tables are flushed independently, so rows of different tables reach the
        // database in no fixed order.
        if( values.length()>100000 ) {
                executeInsert(tableName);
        }
    }

    /**
     * Executes the insertion of values in all tables.
     */
    private static void executeInserts() {
        String statMess = "tables content: ";
        // Hashtable iteration order is unspecified, so tables are written in no fixed order.
        Iterator it = insertValues.entrySet().iterator();
        Map.Entry entry = null;
        String key = null;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (String) entry.getKey();
            statMess += key + "=" + ( (StringBuffer) entry.getValue()).length() + " ";
            // INSERT IGNORE silently drops rows whose key already exists. A context or resource
            // queued twice is therefore stored once.
            String query = "INSERT IGNORE INTO " + key + " " +
                           tableColumnNames.get(key) + " VALUES " +
                           ( (StringBuffer) entry.getValue()).toString();

            executeSQL(query);
        }
        insertValues.clear();
    }

    /**
     * Executes all the insertions in a specified table
     * @param tableName name of a table in Allonto
     */
    private static void executeInsert(String tableName) {
        String query = "INSERT IGNORE INTO " + tableName + " " +
                           tableColumnNames.get(tableName) + " VALUES " +
                           ( (StringBuffer) insertValues.get(tableName)).toString();

            executeSQL(query);
        // Removing the buffer makes the next row for this table start a new statement instead of
        // re-sending flushed rows.
        insertValues.remove( tableName );
    }

    /**
     * Performs the insertion of an arc from a resource to a resource (both defined by their Ids) by internally creating a connector and making
     * the connector points towards the target resource.
     * The method tries first to find the Ids of the already created connector to make potential arc.
     * @param subjectId integer ID of the source resource
     * @param subjectAcc string accession of the source resource (for storing in the Cache the Ids of connectors)
     * @param predicateId integer ID of the predicate used
     * @param objectId integer ID of the target resource
     * @param contextId integer ID of the context associated to the new arc from the source to the target resource
     */
    private static void addTarget(int subjectId, String subjectAcc,
                                  int predicateId, int objectId, int contextId) {

        int contextSwitchId = 0;
        int connectorId = 0;

        Element el = dbEntries.get("r-" + subjectAcc);
        // The subject's "r-" entry must already be in the cache, because arcs and connectors are
        // looked up there and not in the database. Callers resolve the subject through getResource
        // first.
        if (el == null) {
            log.fatal("resource " + subjectAcc +
                      " should be known here");
            log.fatal("subjectId=" + subjectId + " propId=" +
                      predicateId +
                      " objectId=" + objectId);
            new Exception().printStackTrace();
            System.exit(1);
        }
        Map arcMap = (Map) ( (Object[]) el.getValue())[1];
        Integer cs = ((Integer) arcMap.get(new Integer(predicateId)));
        if (cs != null) {
            contextSwitchId = cs.intValue();
        }

        // One context switch is kept per (subject, predicate). A later statement with the same
        // pair reuses it and only adds a connector or a target.
        if (contextSwitchId == 0) {
            contextSwitchId = createEntity();
            addInsertValue("contextswitch", "(" + contextSwitchId + ")");
            addInsertValue("arc", "(" + subjectId + "," + contextSwitchId + "," +
                           predicateId + ")");
            arcMap.put(new Integer(predicateId), new Integer(contextSwitchId));
        }


        Map cs2cMap = (Map) ( (Object[]) el.getValue())[2];

        // The key is "contextSwitchId-contextId", e.g. "812-3". This is the same format
        // getResource builds from cs2c rows, where cs2c.property_id holds the context id.
        Integer con = ((Integer) cs2cMap.get(new Integer(contextSwitchId).toString() + "-" + contextId));
        if (con != null) {
            connectorId = con.intValue();
        }

        // One connector is kept per (context switch, context). Each object reached under that
        // predicate and context becomes another connector2entity row.
        if (connectorId == 0) {

            connectorId = createEntity();
            addInsertValue("connector", "(" + connectorId + ")");
            addInsertValue("cs2c", "(" + contextSwitchId + "," + connectorId + "," +
                           contextId + ")");
            cs2cMap.put(new Integer(contextSwitchId).toString() + "-" + contextId,
                        new Integer(connectorId));
        }
        
        // Puts the entry back under the same key so the cache holds the maps updated above.
        dbEntries.put(new Element("r-" + subjectAcc,
                                           new Object[]{new Integer(subjectId),
                                                        arcMap, cs2cMap}));

        addInsertValue("connector2entity", "(" + connectorId + "," + objectId + ")");
    }

}

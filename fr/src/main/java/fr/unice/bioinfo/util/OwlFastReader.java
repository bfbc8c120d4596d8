/*
 * Loads an OWL document with Jena and writes its triples into a relational entity store, using raw
 * JDBC on the Hibernate session's connection. parse locks the tables and reads the highest entity
 * id, then writes property facts (inverses, symmetry, transitivity) before the ordinary
 * statements. Each triple passes from processQuad to addQuad, which resolves ids and applies
 * configured mappings, and then to addTarget, which links subject to object through a context
 * switch and a connector. Rows are buffered per table by addInsertValue and written as multi-row
 * INSERT IGNORE statements by executeInsert and executeInserts. The known* caches stand in for
 * rows still in the buffers and are cleared once those rows reach the database.
 */
package fr.unice.bioinfo.util;

import com.hp.hpl.jena.ontology.OntDocumentManager;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.Restriction;
import com.hp.hpl.jena.ontology.SymmetricProperty;
import com.hp.hpl.jena.ontology.TransitiveProperty;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.OWL;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.hibernate.HibernateException;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity ids are handed out from the local counter lastEntityId rather than by the database; the
 * table lock held through parse is what keeps those ids from colliding with other writers.
 */
public class OwlFastReader extends SWReader {

	private static Log log = LogFactory.getLog(OwlFastReader.class);
	/**
	 * Shared by every instance; init empties its cache and parse empties it again at the end.
	 */
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	
	/**
	 * Predicate URIs whose statements processStatements drops, read from the ignored.predicate
	 * key.
	 */
	private List ignoredPredicates;

	/**
	 * Trace of every quad as tab-separated text; null means no trace is written.
	 */
	private PrintWriter out = null;
	/**
	 * Database ids of the well-known resources, resolved once in init; addQuad compares predicate
	 * ids against inversePropertyId to decide when to flush.
	 */
	int truePropertyId = 0;
	int globalContextId = 0;
	int inversePropertyId = 0;
	int typePropertyId = 0;
	
	/**
	 * Accessions of the well-known resources from the resource factory; the transitive one has no
	 * cached id and is resolved when first used as an object.
	 */
	String truePropertyAcc = null;
	String globalContextAcc = null;
	String inversePropertyAcc = null;
	String typePropertyAcc = null;
	String transitivePropertyAcc = null;
	
	/**
	 * Variable name to Resource, from statementsCreation.defvar entries whose ident the factory
	 * could resolve.
	 */
	private Map variables = new Hashtable();
	/**
	 * Six-part mapping tuples: the three matching parts (a Resource for a variable, else the raw
	 * ident String) and the three created-part path strings. Each tuple is keyed by the toString
	 * of its matching part that is a variable.
	 */
	private Map mappingFromSubjects = new Hashtable();
	private Map mappingFromPredicates = new Hashtable();
	private Map mappingFromObjects = new Hashtable();
	
	/**
	 * Per table: the VALUES text built so far, the ? parameters in placeholder order, and the
	 * total length of those parameters, used to cap a batch.
	 */
	private Map insertValues = new Hashtable();
	private Map insertParams = new Hashtable();
	private Map insertParamSizes = new Hashtable();
	/**
	 * Column list per table, filled in init; a table with no entry would put the text null into
	 * its INSERT.
	 */
	private Map tableColumnNames = new Hashtable();
	
	/**
	 * Accession, value or composite key to id, for rows created or looked up since the last flush.
	 * Rows still only in the buffers can be found only through these maps, so a lookup that missed
	 * them would create a second entity for the same accession.
	 */
	private Map knownResources = new Hashtable(20000);
	private Map knownContexts = new Hashtable(20000);
	private Map knownStringValues = new Hashtable(20000);
	/**
	 * knownContextSwitchs is keyed by subjectId-predicateId and knownConnectors by
	 * contextSwitchId-contextId; for example, subject 10 with predicate 20 gives the key 10-20.
	 */
	private Map knownContextSwitchs = new Hashtable(20000);
	private Map knownConnectors = new Hashtable(20000);
	
	/**
	 * Highest entity id handed out so far; parse sets it from max(id) of entity and createEntity
	 * increments it.
	 */
	private int lastEntityId = 0;
	
	/**
	 * Command-line entry that reads OWL_FILE, OUT_FILE, PROCESS_IMPORTS and COUNTER_FILE from
	 * system properties. The Hibernate session is opened first because every query here runs on
	 * its connection.
	 */
	public static void main(String[] args) throws AllontoException {
		OwlFastReader instance = new OwlFastReader();
		try {
			HibernateUtil.createDefaultSession();
		} catch (HibernateException he) {
			he.printStackTrace();
		}		
		
		String owlFile = System.getProperty("OWL_FILE");
		String outFile = System.getProperty("OUT_FILE");
		if (outFile != null && !outFile.equals("")) {
			try {
				// The trace file is opened in append mode, so lines from repeated runs accumulate.
				instance.out = new PrintWriter(new BufferedWriter(new FileWriter(outFile, true)));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		String imports = System.getProperty("PROCESS_IMPORTS");
		// Imports are followed only when the property equals true, in any letter case; an absent
		// property means false.
		boolean processImports = "true".equalsIgnoreCase(imports);
		
		int nbStatements = instance.parse(owlFile, processImports);
		try {
			HibernateUtil.closeSession();
			log.info("done...");
		} catch (HibernateException he) {
			he.printStackTrace();
		}
		if (instance.out != null) {
			instance.out.close();
		}
		
		String counterFile = System.getProperty("COUNTER_FILE");
		if (counterFile != null && !counterFile.equals("")) {
			PrintWriter outCount;
			try {
				// Unlike the trace, the counter file is overwritten and holds the single count
				// returned by parse, which also counts statements that were skipped.
				outCount = new PrintWriter(new BufferedWriter(new FileWriter(counterFile, false)));
				outCount.println(nbStatements);
				outCount.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opens the specified OWL file and stores it content to the allonto database
	 * @param owlFile path to the owl file to be processed
	 * @param processImports tells if the imports should be processed or not
	 * @return number of statements processed
	 */
	public int parse(String owlFile, boolean processImports) throws AllontoException {
		// Falls back to an empty configuration, so no defvar or map entries are read.
		Configuration configuration = AllontoFactory.getConfig().getConfiguration();
		if (configuration == null) {
			configuration = new BaseConfiguration();
		}
		return parse(owlFile, configuration, processImports);
	}
	
	/**
	 * Opens the specified OWL file and stores it content to the allonto database
	 * @param owlFile path to the owl file to be processed
	 * @param configuration contains information about ignored and mapping predicates 
	 * @param processImports tells if the imports should be processed or not
	 * @return number of statements processed
	 */
	public int parse(String owlFile, Configuration configuration, boolean processImports) throws AllontoException {
		log.info("processing owl file=" + owlFile);
		fireOwlParsingEvent("processing owl file=" + owlFile);
		init();
		init(configuration);
		
		// All ten tables this class writes are write-locked until the UNLOCK at the end, since new
		// entity ids come from the local counter and not from the database.
		executeSQL("LOCK TABLES arc WRITE, connector WRITE, connector2entity WRITE, context WRITE, contextswitch WRITE, cs2c WRITE, entity WRITE, resource WRITE, resourcetype WRITE, stringvalue WRITE");
		
		try {
			// Writes the arcs of the well-known resources that the factory has just made in init.
			HibernateUtil.currentSession().flush();
			Statement stmt = HibernateUtil.currentSession().connection().createStatement();
			// On an empty entity table, max(id) yields one row holding NULL, which getInt reads as
			// 0, so the first new entity gets id 1.
			ResultSet res = stmt.executeQuery("SELECT max(id) FROM entity");
			if (res.first()) {
				lastEntityId = res.getInt(1);
			} else {
				log.fatal("cannot retrieve last entity id used");
				System.exit(1);
			}
			res.close();
			stmt.close();
		} catch (HibernateException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		// A fresh document manager carries the import setting, and the copied OWL_MEM spec leaves
		// Jena's shared spec untouched.
		OntDocumentManager mgr = new OntDocumentManager();
		mgr.setProcessImports(processImports);
		OntModelSpec spec = new OntModelSpec(OntModelSpec.OWL_MEM);
		spec.setDocumentManager(mgr);
		OntModel model = ModelFactory.createOntologyModel(spec, null);
		model.read(owlFile);
		
		// The inverses are written first: addQuad looks them up in the database.
		processProperties(model.listAllOntProperties().toSet());
		executeInserts();
		int nbStatements = processStatements(model);
		// This last flush writes whatever the 30000-statement flushes left in the buffers, before
		// the tables are unlocked.
		executeInserts();
		executeSQL("UNLOCK TABLES");
		resourceFactory.emptyCache();
		return nbStatements;
	}
	
	/**
	 * Initializes the resourcefactory, fetches the resource ids for ALLONTO concepts used during the import process
	 * and bases some initialisations
	 * @throws AllontoException
	 */
	private void init() throws AllontoException {
		resourceFactory.emptyCache();
		resourceFactory.setMemoryCached(false);
		inversePropertyAcc = resourceFactory.getInverseProperty().getAcc();	
		truePropertyAcc = resourceFactory.getTrueProperty().getAcc();
		globalContextAcc = resourceFactory.getGlobalContext().getAcc();	
		typePropertyAcc = resourceFactory.getTypeProperty().getAcc();
		transitivePropertyAcc = resourceFactory.getTransitiveProperty().getAcc();
		
		// Each id is found in the resource table or created there, so these rows exist before any
		// statement refers to them; the global context also gets its context row.
		inversePropertyId = getResource(inversePropertyAcc, true);
		truePropertyId = getResource(truePropertyAcc, true);
		globalContextId = getContext(globalContextAcc, true);
		typePropertyId = getResource(typePropertyAcc, true);
		
		// Column lists must match the tuple order built by the callers of addInsertValue; for
		// example, resource rows are (id, ?, 1) for id, acc and concrete.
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
	 * Loads information from the configuration
	 * @throws AllontoException
	 */
	private void init(Configuration configuration) throws AllontoException {
		ignoredPredicates = configuration.getList("ignored.predicate");
		
		/*
		 * retrieving tags from configuration
		 */
		Object value = configuration.getList("statementsCreation.defvar[@name]");
		// Each defvar is read back by index; the list of names only supplies the count.
		if (value instanceof Collection) {
			List defvars = new ArrayList((Collection<?>)value);
			for (int counter = 0; counter < defvars.size(); counter++) {
				String varName = configuration.getString("statementsCreation.defvar("+counter+")[@name]");
				String varIdent = configuration.getString("statementsCreation.defvar("+counter+")[@ident]");
				// A variable whose ident the factory cannot resolve is left out, so the same name
				// used in a map stays a plain identifier that matches any part.
				Resource varResource = resourceFactory.getResource(varIdent);
				if (varResource != null) {
					variables.put(varName, varResource);
				}
			}
		}
		
		value = configuration.getList("statementsCreation.map.whenFound.subject[@ident]");
		if (value instanceof Collection) {
			List mappings = new ArrayList((Collection<?>)value);
			for (int counter = 0; counter < mappings.size(); counter++) {
				// All six idents must be present: a missing one comes back null, and Hashtable.get
				// throws NullPointerException on a null key.
				String matchingSubjectId = configuration.getString("statementsCreation.map("+counter+").whenFound.subject[@ident]");
				String matchingPredicateId = configuration.getString("statementsCreation.map("+counter+").whenFound.predicate[@ident]");
				String matchingObjectId = configuration.getString("statementsCreation.map("+counter+").whenFound.object[@ident]");
				
				String createdSubjectId = configuration.getString("statementsCreation.map("+counter+").thenCreates.subject[@ident]");
				String createdPredicateId = configuration.getString("statementsCreation.map("+counter+").thenCreates.predicate[@ident]");
				String createdObjectId = configuration.getString("statementsCreation.map("+counter+").thenCreates.object[@ident]");
				
				Object matchingSubject = variables.get(matchingSubjectId);
				if (matchingSubject == null) {
					matchingSubject = matchingSubjectId;
				}
				Object matchingPredicate = variables.get(matchingPredicateId);
				if (matchingPredicate == null) {
					matchingPredicate = matchingPredicateId;
				}
				Object matchingObject = variables.get(matchingObjectId);
				if (matchingObject == null) {
					matchingObject = matchingObjectId;
				}
				Object createdSubject = variables.get(createdSubjectId);
				if (createdSubject == null) {
					createdSubject = createdSubjectId;
				}
				Object createdPredicate = variables.get(createdPredicateId);
				if (createdPredicate == null) {
					createdPredicate = createdPredicateId;
				}
				Object createdObject = variables.get(createdObjectId);
				if (createdObject == null) {
					createdObject = createdObjectId;
				}
				
				// The created parts are kept as raw path strings, and retrieveResource resolves
				// them for each statement.
				Object[] mappingTuple = new Object[] {matchingSubject, matchingPredicate, matchingObject, createdSubjectId, createdPredicateId, createdObjectId};
				
				// Each mapping is indexed by the accession of the first matching part that names a
				// defined variable. A mapping with no such part is dropped, and a later mapping with
				// the same key replaces the earlier one.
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
	
	/*
	 * @see fr.unice.bioinfo.util.SWReader#processProperties(java.util.Set)
	 */
	public void processProperties(Set properties) throws AllontoException {
		// Each property may give up to two quads: one through the inverse property, to its
		// declared inverse or, when symmetric, to itself; and one typing it as transitive.
		for (Iterator propIterator = properties.iterator(); propIterator.hasNext();) {
			Property prop = (Property) propIterator.next();
			// Properties that Jena cannot view as OntProperty are passed over.
			if (prop.canAs(OntProperty.class)) {
				OntProperty ontProp = prop.as(OntProperty.class);
				/*
				 * processing inverse properties
				 */
				if (ontProp.hasInverse() || ontProp.hasProperty(OWL.inverseOf)) {
					// Read as plain resources, as OntProperty refuses a property not typed as one: the
					// property this one declares itself the inverse of, else one declared its inverse.
					com.hp.hpl.jena.rdf.model.Resource inverse = ontProp.getPropertyResourceValue(OWL.inverseOf);
					if (inverse == null) {
						// Only the first subject declaring this property as its inverse is used.
						inverse = prop.getModel().listSubjectsWithProperty(OWL.inverseOf, prop).nextResource();
					}
					processQuad(prop.getURI(), inversePropertyAcc, inverse.getURI());
				} else if (ontProp.canAs(SymmetricProperty.class)) {
					// A symmetric property is recorded as its own inverse, so each p statement
					// also writes its reverse under p.
					processQuad(prop.getURI(), inversePropertyAcc, prop.getURI());
				}
				/*
				 * processing transitive properties
				 */
				if (ontProp.canAs(TransitiveProperty.class)) {
					// Transitivity is stored as a type, which addQuad turns into a resourcetype
					// row rather than an arc.
					processQuad(prop.getURI(), typePropertyAcc, transitivePropertyAcc);
				}
			}
		}	
	}
	
	/**
	 * Adds the statements stored in the specified model to the allonto database
	 * @param model model containing statements
	 * @return number of statements processed
	 * @throws AllontoException
	 */
	public int processStatements(Model model) throws AllontoException {
	    log.info(model.size() + " statements to be processed");
	    fireOwlParsingEvent("creating " + model.size() + " statements");
	    StmtIterator it = model.listStatements();
	    // Reification resources are gathered first so that the statements describing them, such as
	    // rdf:subject, are not stored as ordinary triples; their content is handled when the
	    // reified statement itself comes up.
	    Set reifiedStatements = new HashSet();
	    RSIterator reifiedIterator = model.listReifiedStatements();
	    while (reifiedIterator.hasNext()) {
	    	ReifiedStatement reifiedStatement = reifiedIterator.nextRS();
	    	reifiedStatements.add(reifiedStatement);
	    }
	    
	    int nbStatements = 0;
	    while (it.hasNext()) {
	    	// The import-wide counter in ImportTask drives periodic statistics; the local count is
	    	// what parse returns, and it includes statements skipped below.
	    	ImportTask.totalStatements++;
	    	if (ImportTask.totalStatements % ImportTask.statFreq == 0)
				ImportTask.printStats();
	    	nbStatements++;
	    	// Every 30000 statements all buffers are written and the caches cleared, which bounds
	    	// the buffers and caches on large files.
	    	if (nbStatements % 30000 == 0) {
	    		executeInserts();
	    	}
	    	com.hp.hpl.jena.rdf.model.Statement statement = it.nextStatement();
	    	if (reifiedStatements.contains(statement.getSubject())) {
	    		log.error("ignored statement=" + statement);
	    		continue;
	    	}	
	    	
	    	/*
			 * processing predicate
			 */
	    	Property predicate = statement.getPredicate();
	    	String predicateAcc = predicate.getURI();
	    	if (predicateAcc == null) {
	    		log.fatal("the following predicate is not an URI: " + predicate);
    			System.exit(1);
    		} 
	    	if (ignoredPredicates.contains(predicateAcc)) {
	    		continue;
	    	}
	    	
	    	
			/*
			 * processing subject
			 */
			com.hp.hpl.jena.rdf.model.Resource subject = statement.getSubject();
			String subjectAcc = null;
			// Blank subjects that are restrictions or RDF lists are skipped; other blank nodes are
			// stored under their Jena label.
			if (subject.isAnon()) {
				/*
				 * a blank node has been encountered, restrictions and lists are skipped
				 */
				if (subject.canAs(Restriction.class)) {
					subjectAcc = subject.toString();
					continue;
				} else if (subject.canAs(RDFList.class)) {
					continue;
				} else {
					subjectAcc = subject.toString();
				}
			} else {
				subjectAcc = subject.getURI();
				if (subjectAcc == null) {
		    		log.fatal("the following subject has no URI: " + subject);
		    		System.exit(1);
		    	}
			}
			
			
			/*
			 * processing object
			 */
			RDFNode object = statement.getObject();
			String objectAcc = null;
			// Literals keep only their lexical form, so datatype and language tag are dropped. The
			// form is wrapped in double quotes so addQuad can tell it from a resource accession;
			// for example, the literal 42 becomes "42" and is stored as the string value 42.
			if (object.canAs(Literal.class)) {
				objectAcc = "\"" + object.as(Literal.class).getLexicalForm() +"\"";
			} else if (object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
				com.hp.hpl.jena.rdf.model.Resource res = object.as(com.hp.hpl.jena.rdf.model.Resource.class);
				if (!res.isAnon()) {
					objectAcc = res.getURI();
					if (objectAcc == null) {
			    		log.fatal("the following resource has no URI: " + res);
			    		System.exit(1);
			    	}
				} else {
					// A blank object that is a restriction drops the whole statement.
					if (object.canAs(Restriction.class)) {
						continue;
					} else {
						objectAcc = res.toString();
						log.info("created Anonymous object=" + res.getId().toString());
						log.info("subject="+subjectAcc);
						log.info("predicate=" + predicateAcc);
					}
				}
			} else {
				log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
				System.exit(1);
			}
			
			if (objectAcc == null) {
				continue;
			}
	    	
			// A statement with reifications is written once per reification, each copy in its own
			// context, instead of once in the global context.
			if (statement.isReified()) {
				RSIterator reifiedStatementIterator = statement.listReifiedStatements();
				while (reifiedStatementIterator.hasNext()) {
		    		ReifiedStatement reifiedStatement = reifiedStatementIterator.nextRS();
		    		log.info("statementReified=" + reifiedStatement.getStatement().asTriple());
		    		log.info("ReifiedBy=" + reifiedStatement);
		    		/*
		    		 * creating the context
		    		 */
		    		String contextAcc = null;
		    		
		    		/*
		    		 * retrieving only those statements which 
		    		 * are not part of the reification vocabulary
		    		 */
		    		StmtIterator si = model.listStatements(reifiedStatement, null, (RDFNode)null);
		    		while (si.hasNext()) {
		    			com.hp.hpl.jena.rdf.model.Statement part = si.nextStatement();
		    			
		    			/*
		    			 * processing predicate
		    			 */
		    			com.hp.hpl.jena.rdf.model.Resource pred = part.getPredicate();
		    	    	String predAcc = pred.getURI();
		    	    	if (predAcc == null) {
		    	    		log.warn("the following predicate is not an URI: " + predicate);
		    				continue;
		    	    	}
		    	    	
		    	    	if (predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject") ||
		    	    			predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate") ||
		    	    			predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object") ||
		    	    			predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
		    	    		continue;
		    	    	}
		    	    	
		    	    	// The context accession is set on the first annotation triple. If the
		    	    	// reification has only vocabulary triples it stays null, and the statement
		    	    	// falls back to the global context.
		    	    	if (contextAcc == null) {
		    	    		if (reifiedStatement.isAnon()) {
		    	    			contextAcc = reifiedStatement.getId().toString();
		    	    		} else {
		    	    			contextAcc = reifiedStatement.getURI();
		    	    		}
		    	    		if (contextAcc == null) {
		    	    			log.fatal("Found a reified statement with no identifier");
		    	    			System.exit(1);
		    	    		}
		    	    	}
		    	    	String contextProp = predAcc;
		    	    	
		    	    	RDFNode target = part.getObject();
		    	    	String contextTarget = null;
		    	    	if (target.canAs(Literal.class)) {
		    	    		contextTarget = "\"" + target.as(Literal.class).getLexicalForm() + "\"";
		    	    	} else if (target.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
		    	    		com.hp.hpl.jena.rdf.model.Resource res = target.as(com.hp.hpl.jena.rdf.model.Resource.class);
		    	    		if (!res.isAnon()) {
		    	    			if (res.getURI() == null) {
		    	    				log.fatal("the following resource has no URI: " + res);
		    	    				System.exit(1);
		    	    			}
		    	    			contextTarget = res.getURI();
		    	    		} else {
		    	    			if (target.canAs(Restriction.class)) {
		    	    				/*
		    	    				 * TODO add code needed to handle restriction used in reification
		    	    				 */
		    	    				log.fatal("code needed to handle restriction used in reification");
		    	    				System.exit(1);
		    	    			} else {
		    	    				contextTarget = res.toString();
		    	    			}
		    	    		}
		    	    	} else {
		    	    		log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
		    				System.exit(1);
		    	    	}
		    	    	
		    	    	processQuad(contextAcc, contextProp, contextTarget);
		    		}
		    		// Going through the four-argument form skips the not(_TOP_) filter of the
		    		// three-argument one.
		    		processQuad(subjectAcc, predicateAcc, objectAcc, contextAcc);
		    	}
			} else {
				processQuad(subjectAcc, predicateAcc, objectAcc);
			}
	    }
	    return nbStatements;
	}
	
	/**
	 * A quad with not(_TOP_) as subject or object is dropped; only three-argument calls make this
	 * check.
	 */
	private void processQuad(String subject, String predicate, String object) throws AllontoException {
		if (subject.equals("not(_TOP_)") || object.equals("not(_TOP_)")) {
			return;
		}
		processQuad(subject, predicate, object, null);
	}
	
	private void processQuad(String subject, String predicate, String object, String context) throws AllontoException {
		if (out != null) {
			printout(subject, predicate, object, context);
		}
		addQuad(subject, predicate, object, context);
	}
	
	/**
	 * Writes one tab-separated line; a null context prints as null, so s, p, o without a context
	 * gives the four fields s, p, o and null.
	 */
	private void printout(String subject, String predicate, String object, String context) {
		out.println(subject + "\t" + predicate + "\t" + object + "\t" + context);
	}
	
	/**
	 * Resolves subject, predicate, object and context to ids, creating rows as needed, then hands
	 * off to the id-based addQuad.
	 */
	private void addQuad(String subject, String predicate, String object, String context) throws AllontoException {
		int subjectId = getResource(subject, true);
		
		int predicateId = getResource(predicate, false);
		
		// A predicate not seen before gets a companion resource named by appending INT (ex#p gives
		// ex#pINT). The companion is recorded as p's inverse in the global context, so every later
		// p statement also writes its reverse under pINT.
		if (predicateId == 0) {
			predicateId = getResource(predicate, true);
			int inverseId = getResource(predicate + "INT", true);
			addQuad(predicate, predicateId, inversePropertyAcc, inversePropertyId, predicate + "INT", inverseId, globalContextAcc, globalContextId);
			// The flush must come before the UPDATE: the companion's resource row, buffered with
			// concrete 1, has to be in the table for the UPDATE to set it to 0.
			executeInserts();
			executeSQL("UPDATE resource SET concrete=0 WHERE resource.id=" + inverseId);
		}
		
		int objectId = 0;
		// A leading double quote marks a literal from processStatements. The outer quotes are
		// stripped and inner ones become single quotes, so "a"b" is stored as the string value
		// a'b.
		if (object.startsWith("\"")) {
			object = object.substring(1, object.length()-1);
			object = object.replace('"', '\'');
			objectId = getStringValue(object, true);
		} else {
			object = object.replace('"', '\'');
			objectId = getResource(object, true);
		}
		
		int contextId = 0;
		if (context == null) {
			context = globalContextAcc;
			contextId = globalContextId;
		} else {
			contextId = getContext(context, true);
		}
		
		addQuad(subject, subjectId, predicate, predicateId, object, objectId, context, contextId);
	}
	
	private void addQuad(String subject, int subjectId, String predicate, 
			int predicateId, String object, int objectId, String context, int contextId) throws AllontoException {
		/*
		 * applying the statement mappings loaded from the configuration
		 */
		Object[] mappingTuple = null;
		// Only one mapping is consulted: the one keyed by the subject, else by the predicate, else
		// by the object. It then applies only if each of its variables equals the statement's
		// part; a plain identifier matches any part.
		if ((mappingTuple = (Object[]) mappingFromSubjects.get(subject)) == null) {
			if ((mappingTuple = (Object[]) mappingFromPredicates.get(predicate)) == null) {
				mappingTuple = (Object[]) mappingFromObjects.get(object);
			}
		}
		if (mappingTuple != null) {
			Object matchingSubject = mappingTuple[0];
			Object matchingPredicate = mappingTuple[1];
			Object matchingObject = mappingTuple[2];
			
			if (matchingSubject instanceof String || matchingSubject.toString().equals(subject)) {
				if (matchingPredicate instanceof String || matchingPredicate.toString().equals(predicate)) {
					if (matchingObject instanceof String || matchingObject.toString().equals(object)) {
						// The three created parts are resolved against the original statement; if
						// any of them resolves to null, the statement is dropped entirely and not
						// stored unmapped.
						String newSubject = retrieveResource((String)mappingTuple[3], matchingSubject, matchingPredicate, matchingObject, subject, predicate, object);
						String newPredicate = retrieveResource((String)mappingTuple[4], matchingSubject, matchingPredicate, matchingObject, subject, predicate, object);
						String newObject = retrieveResource((String)mappingTuple[5], matchingSubject, matchingPredicate, matchingObject, subject, predicate, object);
						if (newObject == null) {
							System.err.println("object not found : " + object);
						}
						
						subject = newSubject;
						predicate = newPredicate;
						object = newObject;
						if (subject == null || predicate == null || object == null) {
							return;
						}
						// Mapped parts are always stored as resources, so an object that was a
						// literal becomes a resource accession after mapping.
						subjectId = getResource(subject, true);
						predicateId = getResource(predicate, true);
						objectId = getResource(object, true);
					}
				}
			}
		}
		
		// Type statements become resourcetype rows only: no arc is written and no inverse is
		// looked up.
		if (predicate.equals(typePropertyAcc)) {
			addInsertValue("resourcetype", "(" + subjectId + "," + objectId + ")");
			return;
		}
		addTarget(subjectId, predicateId, objectId, contextId);
		/*
		 * handling inverse properties
		 */
		try {
			// Finds the predicate's inverse through the stored chain arc, cs2c, connector,
			// connector2entity, where arc.property_id is the inverse property. Only the first
			// result is used, and the reverse link from object to subject is written in the same
			// context.
			Statement stmt = HibernateUtil.currentSession().connection().createStatement();
			ResultSet res = stmt.executeQuery("SELECT connector2entity.target_id FROM arc " +
					"INNER JOIN cs2c on arc.target_id=cs2c.source_id " +
					"INNER JOIN connector on cs2c.target_id=connector.id " +
					"INNER JOIN connector2entity on connector.id=connector2entity.connector_id " +
					"WHERE arc.source_id=" + predicateId + " AND arc.property_id="+inversePropertyId);
			if (res.first()) {
				addTarget(objectId, res.getInt(1), subjectId, contextId);
			}
			res.close();
			stmt.close();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The lookup above reads the database only, so an arc through the inverse property is
		// written at once for the statements that follow.
		if (predicateId == inversePropertyId) {
			executeInserts();
		}
	}
	
	/**
	 * Resolves a dot-separated path such as v.p. Each token is either a variable or a plain
	 * matching-part ident, and such an ident is replaced by the statement's own part string. The
	 * first resolved token is the start, and each later token must be a Resource, followed with
	 * getTarget. Leading unresolved tokens are skipped, and a later non-Resource token is logged
	 * and ignored. Returns the result's toString, or null when nothing resolved.
	 */
	private String retrieveResource(String statement, Object matchingSubject, Object matchingPredicate, Object matchingObject, String subject, String predicate, String object) {
		log.info("retrieving resource for statement=" + statement);
		Object newResource = null;
		for (StringTokenizer tokenizer = new StringTokenizer(statement, "."); tokenizer.hasMoreTokens(); ) {
			String token = tokenizer.nextToken();
			log.info("processing token=" + token);
			Object tokenResource = variables.get(token);
			if (tokenResource == null) {
				if (token.equals(matchingSubject)) tokenResource = subject;
				else if (token.equals(matchingPredicate)) tokenResource = predicate;
				else if (token.equals(matchingObject)) tokenResource = object;
			}
			log.info("associated resource=" + tokenResource);
			if (newResource == null){
				newResource = tokenResource;	
			} else {
				if (tokenResource instanceof Resource) {
					newResource = ((Resource)newResource).getTarget((Resource)tokenResource);
				} else {
					log.error("tokenResource " + tokenResource + " cannot be utilised as a predicate");
				}
			}
		}
		if (newResource != null) {
			log.info("corresponding resource=" + newResource + " of class " + newResource.getClass());
		} else {
			log.info("Failed to retrieve resource");
		}
		return newResource == null ? null : newResource.toString();
	}
	
	/**
	 * The id comes from the local counter and the entity row is only buffered, so the id can be
	 * used before the row reaches the table.
	 */
	private int createEntity() {
		lastEntityId++;
		addInsertValue("entity", "("+lastEntityId+")");
		return lastEntityId;
	}
	
	private int createEntity_bak() {
		try {
			Statement stmt = HibernateUtil.currentSession().connection().createStatement();
			stmt.executeUpdate("INSERT INTO entity () VALUES()");
			ResultSet keys = stmt.getGeneratedKeys();
			int key = 0;
			if (!keys.first()) {
				key = keys.getInt(1);
			} else {
				log.fatal("unable to create a new entity");
				System.exit(1);
			}
			keys.close();
			stmt.close();
			return key;
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Looks in the cache, then in the resource table by acc. With mustCreate false, an unknown acc
	 * returns 0, which callers read as absent; a database error also returns 0.
	 */
	private int getResource(String acc, boolean mustCreate) {
		Integer resource = (Integer)knownResources.get(acc);
		if (resource != null) {
			return resource.intValue();
		}
		
		try {
			PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement("SELECT id FROM resource WHERE acc=?");
			stmt.setString(1, acc);
			ResultSet res = stmt.executeQuery();
			int key = 0;
			if (res.first()) {
				key = res.getInt(1);
			} else {
				if (!mustCreate) {
					return 0;
				}
				// A new resource is buffered with concrete 1 and cached at once, so later lookups
				// before the flush return the same id.
				key = createEntity();
				addInsertValue("resource", "(" + key + ",?,1)", acc);
			}
			knownResources.put(acc, new Integer(key));
			res.close();
			stmt.close();
			return key;
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * A context shares its id with the resource of the same accession. An existing resource,
	 * cached or stored, keeps its id and gains a context row; otherwise both a resource row and a
	 * context row are created. Context rows hold time 0, start 1 and the true property as origin.
	 */
	private int getContext(String acc, boolean mustCreate) {
		Integer context = (Integer)knownContexts.get(acc);
		if (context != null) {
			return context.intValue();
		}
		
		try {
			PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement("SELECT id FROM resource WHERE acc=?"); 
			stmt.setString(1, acc);
			ResultSet res = stmt.executeQuery();
			int key = 0;
			// The cache check covers resources still only in the buffers, which the query above
			// cannot see.
			if (knownResources.containsKey(acc) || res.first()) {
				key = getResource(acc, false);
				addInsertValue("context", "(" + key + ",0,1," + truePropertyId + ")");
			} else {
				if (!mustCreate) {
					return 0;
				}
				key = createEntity();
				addInsertValue("resource", "(" + key + ",?,1)", acc);
				addInsertValue("context", "(" + key + ",0,1," + truePropertyId + ")");
			}
			// The acc is cached as both a resource and a context.
			knownResources.put(acc, new Integer(key));
			knownContexts.put(acc, new Integer(key));
			res.close();
			stmt.close();
			return key;
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Uses the same lookup-or-create scheme as getResource, on the stringvalue table keyed by the
	 * literal text, so equal texts share one id.
	 */
	private int getStringValue(String value, boolean mustCreate) {
		Integer stringvalue = (Integer)knownStringValues.get(value);
		if (stringvalue != null) {
			return stringvalue.intValue();
		}
		
		try {
			PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement("SELECT id FROM stringvalue WHERE value=?");
			stmt.setString(1, value);
			ResultSet res = stmt.executeQuery();
			int key = 0;
			if (res.first()) {
				key = res.getInt(1);
			} else {
				if (!mustCreate) {
					return 0;
				}
				key = createEntity();
				addInsertValue("stringvalue", "(" + key + ",?)", value);
			}
			knownStringValues.put(value, new Integer(key));
			res.close();
			stmt.close();
			return key;
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Used for LOCK, UNLOCK and UPDATE; unlike the parameterised form, errors are printed and
	 * execution continues.
	 */
	private void executeSQL(String sql) {
		try {
			Statement stmt = HibernateUtil.currentSession().connection().createStatement();
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parameters are bound in list order, which matches the order their ? placeholders were
	 * appended. A failed insert ends the import, as its buffered rows are dropped afterwards.
	 */
	private void executeSQL(String sql, List params) {
		try {
			PreparedStatement stmt = HibernateUtil.currentSession().connection().prepareStatement(sql);
			if (params != null) {
				for (int i = 0; i < params.size(); i++) {
					stmt.setString(i + 1, (String)params.get(i));
				}
			}
			stmt.executeUpdate();
			stmt.close();
		} catch (HibernateException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	private void addInsertValue(String tableName, String newValues) {
		addInsertValue(tableName, newValues, null);
	}
	
	/**
	 * Appends one tuple to the table's VALUES list, comma-separated, together with its parameter
	 * if any. When the text length plus the parameter lengths passes 1,000,000 characters, that
	 * table alone is written. For example, the resource row (42,?,1) with acc ex#a adds 8
	 * characters, or 9 with the comma, plus 4 for the parameter.
	 */
	private void addInsertValue(String tableName, String newValues, String param) {
		StringBuffer values = (StringBuffer)insertValues.get(tableName);
		if (values == null) {
			values = new StringBuffer(1000000);
			values.append(newValues);
		} else {
			values.append(",");
			values.append(newValues);
		}
		List params = (List)insertParams.get(tableName);
		if (params == null) {
			params = new ArrayList();
			insertParams.put(tableName, params);
		}
		Integer size = (Integer)insertParamSizes.get(tableName);
		int paramSize = size == null ? 0 : size.intValue();
		if (param != null) {
			params.add(param);
			paramSize += param.length();
		}
		insertParamSizes.put(tableName, new Integer(paramSize));
		insertValues.put(tableName, values);
		if (values.length() + paramSize > 1000000) {
			executeInsert(tableName);
		}
	}
	
	/**
	 * Writes every buffered table, then clears all caches and buffers; the table order follows the
	 * Hashtable and is not fixed. INSERT IGNORE, a MySQL form, skips rows that clash with a unique
	 * key instead of failing.
	 */
	private void executeInserts() {
		for (Iterator it = insertValues.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			String query = "INSERT IGNORE INTO " + key + " " + tableColumnNames.get(key) + " VALUES " + ((StringBuffer)entry.getValue()).toString();
			executeSQL(query, (List)insertParams.get(key));
		}
		knownConnectors.clear();
		knownContexts.clear();
		knownContextSwitchs.clear();
		knownResources.clear();
		knownStringValues.clear();
		insertValues.clear();
		insertParams.clear();
		insertParamSizes.clear();
	}

	/**
	 * Writes one table whose batch is full and clears only the cache for the rows that table
	 * holds; other tables' buffers and caches stay, so their pending ids can still be found.
	 */
	private void executeInsert(String tableName) {
		String query = "INSERT IGNORE INTO " + tableName + " " + tableColumnNames.get(tableName) + " VALUES " + ((StringBuffer)insertValues.get(tableName)).toString();
		executeSQL(query, (List)insertParams.get(tableName));
		
		if (tableName.equals("resource")) {
			knownResources.clear();
		} else if (tableName.equals("context")) {
			knownContexts.clear();
		} else if (tableName.equals("stringvalue")) {
			knownStringValues.clear();
		} else if (tableName.equals("contextswitch")) {
			knownContextSwitchs.clear();
		} else if (tableName.equals("connector")) {
			knownConnectors.clear();
		}
		insertValues.remove(tableName);
		insertParams.remove(tableName);
		insertParamSizes.remove(tableName);
	}

	/**
	 * Stores a triple in a context as three hops. An arc goes from the subject to a context switch
	 * labelled by the predicate, a cs2c link goes from that switch to a connector labelled by the
	 * context, and a connector2entity row points to the object. There is one switch per subject
	 * and predicate and one connector per switch and context, each looked up in the cache, then
	 * the table, else created.
	 */
	private void addTarget(int subjectId, int predicateId, int objectId, int contextId) {
		try {
			Statement stmt = HibernateUtil.currentSession().connection().createStatement();
			ResultSet res = null;
			
			Integer contextSwitch = (Integer)knownContextSwitchs.get(subjectId + "-" + predicateId);
			int contextSwitchId = 0;
			if (contextSwitch != null) {
				contextSwitchId = contextSwitch.intValue();
			} else {
				res = stmt.executeQuery("SELECT target_id FROM arc WHERE source_id=" + subjectId + " AND property_id=" + predicateId);
				if (res.first()) {
					contextSwitchId = res.getInt(1);
				} else {
					contextSwitchId = createEntity();
					addInsertValue("contextswitch", "(" + contextSwitchId + ")");
					addInsertValue("arc", "(" + subjectId + "," + contextSwitchId + "," + predicateId + ")");
				}
				knownContextSwitchs.put(subjectId + "-" + predicateId, new Integer(contextSwitchId));
			}
			
			Integer connector = (Integer)knownConnectors.get(contextSwitchId + "-" + contextId);
			int connectorId = 0;
			if (connector != null) {
				connectorId = connector.intValue();
			} else {
				res = stmt.executeQuery("SELECT target_id FROM cs2c WHERE source_id=" + contextSwitchId + " AND property_id=" + contextId);
				if (res.first()) {
					connectorId = res.getInt(1);
				} else {
					connectorId = createEntity();
					addInsertValue("connector", "(" + connectorId + ")");
					addInsertValue("cs2c", "(" + contextSwitchId + "," + connectorId + "," + contextId + ")");
				}
				knownConnectors.put(contextSwitchId + "-" + contextId, new Integer(connectorId));
			}
			
			// The object row is buffered on every call, even for a triple already stored.
			addInsertValue("connector2entity", "(" + connectorId + "," + objectId + ")");
			if (res != null) {
				res.close();
			}
			stmt.close();
		} catch (HibernateException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

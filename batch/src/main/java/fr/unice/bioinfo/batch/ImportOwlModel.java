/*
 * Imports an OWL ontology into the Allonto data model through the shared resource factory and the
 * current Hibernate session. load reads the configuration (ignored predicates, named variables and
 * statement-rewriting rules), bulk-creates every resource, property and literal it will need, and
 * then fixes each property's inverse and transitivity. It then walks every RDF statement and
 * stores it as a subject, predicate, object and optional context quad; reifications and OWL
 * restrictions supply that context. The parsed configuration lives in instance fields that
 * processStatements and addQuad read, so load must run before any statement is processed.
 */
package fr.unice.bioinfo.batch;

import aterm.ATermAppl;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;
import fr.unice.bioinfo.util.OwlReader;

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
import net.sf.hibernate.Session;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mindswap.pellet.KnowledgeBase;
import org.mindswap.pellet.Role;
import org.mindswap.pellet.jena.OWLReasoner;

public class ImportOwlModel {
	/**
	 * Shared by all instances; main turns on its memory cache through parse before any lookup.
	 */
	private static Log log = LogFactory.getLog(ImportOwlModel.class);
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	/**
	 * Vocabulary resources fetched once in load; addQuad compares predicates against typeProperty
	 * and inverseProperty, and processRestriction uses staticDefProperty and onProperty.
	 */
	private Resource instanceOfProperty = null;
	private Resource subPropertyProperty = null;
	private Resource subClassProperty = null;
	private Resource nameProperty = null;
	private Resource trueProperty = null;
	private Resource inverseProperty = null;
	private Resource typeProperty = null;
	private Resource staticDefProperty = null;
	private Resource onProperty = null;
	/**
	 * Predicate URIs whose statements processStatements drops; it stays null until load runs, and
	 * processStatements calls contains on it.
	 */
	private List ignoredPredicates; 
	/**
	 * Variable name to Resource, filled from the defvar entries; mapping rules and the dotted
	 * paths in retrieveResource both resolve names here first.
	 */
	private Map variables = new Hashtable();
	/**
	 * Each table maps one Resource to a six-slot rule: the three matching parts (a Resource, or a
	 * raw string that acts as a placeholder) and then the three raw path strings to create. A
	 * later rule with the same key replaces the earlier one, because put overwrites.
	 */
	private Map mappingFromSubjects = new Hashtable();
	private Map mappingFromPredicates = new Hashtable();
	private Map mappingFromObjects = new Hashtable();

	
	/**
	 * Reads the file path from the OWL_FILE system property; USE_INFERENCE turns on the reasoner
	 * path when it has any value at all, even "false".
	 */
	public static void main (String args[]) throws AllontoException {
		try{
			HibernateUtil.createDefaultSession();
		}catch(HibernateException he){}
		String owlFile = System.getProperty("OWL_FILE");
		String inf = System.getProperty("USE_INFERENCE");
		new ImportOwlModel().parse(owlFile, (inf!=null));
	}
	
	/**
	 * Falls back to an empty BaseConfiguration, so with no configuration there are no variables
	 * and no mapping rules.
	 */
	public void parse(String owlFile, boolean useInference) throws AllontoException{
		resourceFactory.setMemoryCached(true);
		log.info("processing owl file=" + owlFile);
		Configuration configuration = AllontoFactory.getConfig().getConfiguration();
		if(configuration == null){
			configuration = new BaseConfiguration();
		}
		load(owlFile, configuration, useInference);
	}
	
	public void load(String owlFile, Configuration configuration, boolean useInference) throws AllontoException {
		
		// The values under the ignored.predicate key, compared later by string equality with each
		// statement's predicate URI.
		ignoredPredicates = configuration.getList("ignored.predicate");
		
		// Uses "INSTANCEOF" as the accession when the configuration has no predicate.instanceof
		// entry; the true flag asks the factory to create the resource if it is missing.
		instanceOfProperty  = resourceFactory.getResource(configuration.getString("predicate.instanceof","INSTANCEOF"), true);
		onProperty = resourceFactory.getResource("http://www.w3.org/2002/07/owl#onProperty", true);
		inverseProperty = resourceFactory.getInverseProperty();
		subPropertyProperty = resourceFactory.getSubPropertyProperty();
		subClassProperty = resourceFactory.getSubClassProperty();
		nameProperty = resourceFactory.getNameProperty();
		trueProperty = resourceFactory.getTrueProperty();
		typeProperty = resourceFactory.getTypeProperty();
		staticDefProperty = resourceFactory.getStaticDefProperty();
		
		// The list of name attributes only gives the number of defvar entries; each entry is then
		// read by its index. Example: defvar(0) with name "isa" and ident "...#subClassOf" puts
		// "isa" mapped to that resource, as long as it already exists.
		Object o = configuration.getList("statementsCreation.defvar[@name]");
		if (o instanceof Collection) {
			List al = new ArrayList((Collection) o);
			for (int counter=0; counter < al.size(); counter++){
				String varName = configuration.getString("statementsCreation.defvar(" + counter + ")[@name]");
				String varIdent = configuration.getString("statementsCreation.defvar(" + counter + ")[@ident]");
				// Called without the create flag, so an ident that names no existing resource
				// leaves the variable undefined; its name is then treated as a placeholder string
				// by the rules.
				Resource varResource = resourceFactory.getResource(varIdent);
				if(varResource != null){
					variables.put(varName, varResource);
				}
			}
		}
		
		// One rule per map entry, counted by its whenFound subject attribute and then read field
		// by field by index.
		o = configuration.getList("statementsCreation.map.whenFound.subject[@ident]");
		if (o instanceof Collection) {
			List al = new ArrayList((Collection) o);
			for (int counter=0; counter < al.size(); counter++){
				String matchingSubjectId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.subject[@ident]");
				String matchingPredicateId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.predicate[@ident]");
				String matchingObjectId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.object[@ident]");
				String createdSubjectId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.subject[@ident]");
				String createdPredicateId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.predicate[@ident]");
				String createdObjectId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.object[@ident]");
				// Each matching part becomes the variable's Resource when its ident is a variable
				// name; otherwise the raw ident is kept and later binds to the actual part of the
				// statement.
				Object matchingSubject = variables.get(matchingSubjectId);
				if(matchingSubject == null){
					matchingSubject = matchingSubjectId;
				}
				Object matchingPredicate = variables.get(matchingPredicateId);
				if(matchingPredicate == null){
					matchingPredicate = matchingPredicateId;
				}
				Object matchingObject = variables.get(matchingObjectId);
				if(matchingObject == null){
					matchingObject = matchingObjectId;
				}
				Object createdSubject = variables.get(createdSubjectId);
				if(createdSubject == null){
					createdSubject = createdSubjectId;
				}
				Object createdPredicate = variables.get(createdPredicateId);
				if(createdPredicate == null){
					createdPredicate = createdPredicateId;
				}
				Object createdObject = variables.get(createdObjectId);
				if(createdObject == null){
					createdObject = createdObjectId;
				}
				// The created parts are stored as raw ident strings because they are dotted paths
				// that retrieveResource resolves only when a statement matches.
				Object [] mappingTuple = new Object[]{matchingSubject,matchingPredicate,matchingObject,createdSubjectId,createdPredicateId,createdObjectId};
				// A rule is indexed by its first part that is a Resource, checked as subject, then
				// predicate, then object. A rule whose three matching parts are all plain strings
				// is stored in no table, so it can never fire.
				if(matchingSubject instanceof Resource){
					mappingFromSubjects.put(matchingSubject,mappingTuple);					
				}else if(matchingPredicate instanceof Resource){
					mappingFromPredicates.put(matchingPredicate,mappingTuple);
				}else if(matchingObject instanceof Resource){
					mappingFromObjects.put(matchingObject,mappingTuple);
				}
			}
		}
		
		// Inference path: the Pellet reasoner loads the file, and its knowledge base supplies the
		// classes, properties and hierarchy.
		if(useInference){
			OWLReasoner reasoner = new OWLReasoner();
			reasoner.load(owlFile);
			OwlReader.createContexts(reasoner.getModel());
			KnowledgeBase kb = reasoner.getKB();
			log.info("Ontology = " + kb.getInfo());

			// Properties, classes and individuals are created in bulk first, so the per-item
			// lookups further on find existing rows.
			createResources(kb.getProperties());
			createResources(kb.getClasses());
			createResources(kb.getIndividuals());

			Set resourcesToCreate = new HashSet();
			// Anonymous restrictions and RDF lists are not created as resources; restrictions are
			// expanded by processRestriction when they appear as objects. Other blank nodes are
			// keyed by their toString form, which is the same key that processStatements uses for
			// them.
			ResIterator rit = reasoner.getModel().listSubjects();
			while(rit.hasNext()){
				com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
				
				String subjectAcc = null;
				if(subject.isAnon()){
					if(subject.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
						log.info("RestrictionClassDescription. No need to process it");
						continue;
					}else if(subject.canAs(com.hp.hpl.jena.rdf.model.RDFList.class)){
						log.info("List Description. No need to process it");
						continue;
					}
					subjectAcc = subject.toString();
				}else{
					subjectAcc = subject.getURI();
				}
				
				resourcesToCreate.add(subjectAcc);
			}
			createResources(resourcesToCreate);
			
			// Properties are processed before statements so that inverses already exist when
			// addQuad checks for them.
			processProperties(kb);
			processClasses(kb);
			processStatements(reasoner.getModel());
		}else{
			// Non-inference path: a plain in-memory OWL model with no reasoner attached, so only
			// asserted triples are seen.
			OntModel model = ModelFactory.createOntologyModel( OntModelSpec.OWL_MEM, null );
			model.read(owlFile);
			OwlReader.createContexts(model);
			
			Set resourcesToCreate = new HashSet();	
			Set propertiesToCreate = new HashSet();
			Set stringValuesToCreate = new HashSet();
			
			Set allProperties = new HashSet();
			Set allClasses = new HashSet();
			Set allObjects = new HashSet();
			log.info("collecting resources to create");
			// Only named classes are collected here; anonymous class expressions are handled as
			// subjects or objects further on.
			ExtendedIterator cit = model.listNamedClasses();
			while(cit.hasNext()){
				com.hp.hpl.jena.rdf.model.Resource clazz = (com.hp.hpl.jena.rdf.model.Resource) cit.next();
				resourcesToCreate.add(clazz.getURI());
			}			
			cit.close();
			
			// One loop per kind of property. A property listed by several kinds, such as an object
			// property that is also transitive, is kept once because both targets are sets.
			ExtendedIterator pit = model.listAnnotationProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listDatatypeProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listFunctionalProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listInverseFunctionalProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listObjectProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listOntProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listSymmetricProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}			
			pit.close();
			pit = model.listTransitiveProperties();
			while(pit.hasNext()){
				Property prop = (Property) pit.next();
				propertiesToCreate.add(prop.getURI());
				allProperties.add(prop);
			}
			pit.close();

			log.info("starting creating properties");
			// Properties are created and given their inverses before subjects and objects are
			// collected, so processProperties can rely on getResource finding each property.
			createResources(propertiesToCreate);
			log.info("properties created");
			processProperties(allProperties);
			
			// Adds every statement subject to the class URIs already collected, with the same
			// skips for anonymous restrictions and lists as the inference path.
			ResIterator rit = model.listSubjects();
			while(rit.hasNext()){
				com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
				
				String subjectAcc = null;
				if(subject.isAnon()){
					if(subject.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
					    log.info("RestrictionClassDescription. No need to process it");
					    continue;
					}else if(subject.canAs(com.hp.hpl.jena.rdf.model.RDFList.class)){
					    log.info("List Description. No need to process it");
					    continue;
					}
					subjectAcc = subject.toString();
				}else{
					subjectAcc = subject.getURI();
				}
				
				resourcesToCreate.add(subjectAcc);
			}

			// Literal objects are collected by lexical form only, so datatype and language tag are
			// not kept. Resource objects follow the same rules as subjects.
			NodeIterator oit =  model.listObjects();
			while(oit.hasNext()){
				RDFNode object = oit.nextNode();
				if(object.canAs(com.hp.hpl.jena.rdf.model.Literal.class)){
					stringValuesToCreate.add(object.as(com.hp.hpl.jena.rdf.model.Literal.class).getLexicalForm());
				}else if(object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)){
					com.hp.hpl.jena.rdf.model.Resource res = object.as(com.hp.hpl.jena.rdf.model.Resource.class);
					String subjectAcc = null;
					if(res.isAnon()){
						if(res.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
							log.info("RestrictionClassDescription. No need to process it");
							continue;
						}else if(res.canAs(com.hp.hpl.jena.rdf.model.RDFList.class)){
							log.info("List Description. No need to process it");
							continue;
						}
						subjectAcc = res.toString();
					}else{
						subjectAcc = res.getURI();
					}
					resourcesToCreate.add(subjectAcc);
				}
			}
			
			// Bulk creation happens before processStatements, so the per-statement lookups with
			// the create flag mostly find existing entities.
			createResources(resourcesToCreate);
			createStringValues(stringValuesToCreate);
			
			processStatements(model);
		}
		
		// Writes the remaining changes and closes the session; a Hibernate failure is printed and
		// the method still returns normally.
		try{
			Session sess = HibernateUtil.currentSession();
			sess.flush();
			sess.close();
			log.info("done...");
		}catch(HibernateException he){
			he.printStackTrace();;
		}
	}
	
	/**
	 * Delegates to the factory's bulk creation, then flushes so that later lookups see the new
	 * rows. A flush failure is only printed.
	 */
	public void createResources(Set resourcesSet) throws AllontoException {
		log.info("about to create " + resourcesSet.size() + " resources");

		resourceFactory.createResourcesIfNeeded(resourcesSet);

		try{
			Session sess = HibernateUtil.currentSession();
			sess.flush();
		}catch(HibernateException he){
			he.printStackTrace();;
		}
		log.info("done.");
	}

	/**
	 * Same as createResources but for literal values, keyed by their lexical form.
	 */
	public void createStringValues(Set literalsSet) throws AllontoException {
		log.info("about to create " + literalsSet.size() + " literals");

		resourceFactory.createStringValuesIfNeeded(literalsSet);

		try{
			Session sess = HibernateUtil.currentSession();
			sess.flush();
		}catch(HibernateException he){
			he.printStackTrace();;
		}
		log.info("done.");
	}

	/**
	 * Links each class's direct subclasses to it. getSubClasses with true returns a set of sets,
	 * one per group of equivalent classes. Example: class A whose direct subclasses are B and the
	 * equivalent pair C and D gives B, C and D each a subClassProperty link to A.
	 */
	public void processClasses(KnowledgeBase kb) throws AllontoException {
		log.info("Processing classes");
		Set classes = kb.getClasses();
		for(Iterator cit = classes.iterator(); cit.hasNext();) {
			ATermAppl clazz = (ATermAppl) cit.next();
			Resource res = resourceFactory.getResource(clazz.toString(), true);
			Set subClasses = kb.getSubClasses(clazz, true);
			if(subClasses != null) {
				for(Iterator it = subClasses.iterator(); it.hasNext();) {
					Set eqSubClasses = (Set) it.next();
					for(Iterator it2 = eqSubClasses.iterator(); it2.hasNext();) {
						ATermAppl subClass = (ATermAppl) it2.next();
						Resource subRes = resourceFactory.getResource(subClass.toString(), true);
						subRes.addTarget(subClassProperty, res);
					}
				}
			}
		}
	}

	/**
	 * Reasoner version: adds direct sub-property links in the same set-of-sets way, then picks one
	 * inverse per property and copies transitivity.
	 */
	public void processProperties(KnowledgeBase kb) throws AllontoException {
		log.info("Processing properties");
		Set properties = kb.getProperties();
		
		for(Iterator pit = properties.iterator(); pit.hasNext();) {
			ATermAppl prop = (ATermAppl) pit.next();
			// Looked up without the create flag, which relies on createResources having made every
			// KB property in load.
			Resource res = resourceFactory.getResource(prop.toString());
			
			Set subProperties = kb.getSubProperties(prop, true);
			if(subProperties != null) {
				for(Iterator it = subProperties.iterator(); it.hasNext();) {
					Set eqSubProperties = (Set) it.next();
					for(Iterator it2 = eqSubProperties.iterator(); it2.hasNext();) {
						ATermAppl subProperty = (ATermAppl) it2.next();
						Resource subRes = resourceFactory.getResource(subProperty.toString(), true);
						subRes.addTarget(subPropertyProperty, res);
					}
				}
			}
			
			Role role = kb.getProperty(prop);
			Set inverses = kb.getInverses(prop);
			// An inferred inverse wins; only the first element of the inverse set is used. A
			// symmetric role is its own inverse. Any other object role that has no inverse yet
			// gets a synthetic unnamed inverse, the role name plus "INT". Datatype roles get none.
			if(!inverses.isEmpty()){
				Resource inverseProp = resourceFactory.getResource(inverses.iterator().next().toString(), true);
				res.setInverse(inverseProp);
			}else if(role.isSymmetric()){
				res.setInverse(res);
			}else{
				if(!res.hasInverse()){
					if(!role.isDatatypeRole()){
						Resource inverseRes = resourceFactory.getResource(role.getName() + "INT", true);
						inverseRes.setNamedProperty(false);
						res.setInverse(inverseRes);
					}
				}
			}
				
			if(role.isTransitive()){
				res.setTransitive(true);
			}
		}
	}

	/**
	 * Jena version, for the non-inference path. It sets the inverse from owl:inverseOf or symmetry
	 * and copies transitivity, then gives every non-datatype property still lacking an inverse a
	 * synthetic one.
	 */
	public void processProperties(Set properties) throws AllontoException {
		log.info("Processing properties");
		
		for(Iterator pit = properties.iterator(); pit.hasNext();) {
			Property prop = (Property) pit.next();
			Resource res = resourceFactory.getResource(prop.getURI());
			if(prop.canAs(com.hp.hpl.jena.ontology.OntProperty.class)){
				OntProperty ontProp = prop.as(com.hp.hpl.jena.ontology.OntProperty.class);
				if(ontProp.hasInverse()){
					// Read as a plain resource, as getInverse refuses a property not typed as one;
					// getInverseOf is tried as a fallback.
					com.hp.hpl.jena.rdf.model.Resource inverse = ontProp.getModel().listSubjectsWithProperty(com.hp.hpl.jena.vocabulary.OWL.inverseOf, prop).nextResource();
					if(inverse == null){
						inverse = ontProp.getInverseOf();
					}
					Resource inverseProp = resourceFactory.getResource(inverse.getURI(), true);
					res.setInverse(inverseProp);
				}else if(ontProp.canAs(com.hp.hpl.jena.ontology.SymmetricProperty.class)){
					res.setInverse(res);
				}
				
				// Transitivity must be set here, before the synthetic inverse below copies it.
				if(ontProp.canAs(com.hp.hpl.jena.ontology.TransitiveProperty.class)){
					res.setTransitive(true);
				}
						
			}

			// Example: a transitive ex:partOf with no declared inverse gets ex:partOfINT, marked
			// as not a named property and also transitive.
			if(!prop.canAs(com.hp.hpl.jena.ontology.DatatypeProperty.class)){
				if(!res.hasInverse()){
					Resource inverseProp = resourceFactory.getResource(prop.getURI() + "INT", true);
					inverseProp.setNamedProperty(false);
					res.setInverse(inverseProp);
					inverseProp.setTransitive(res.isTransitive());
				}
			}
		}
	}

	/**
	 * Adds each individual's direct types, taken from every group of equivalent types, as resource
	 * types.
	 */
	public void processIndividuals(KnowledgeBase kb) throws AllontoException {
		log.info("Processing individuals");
		Set individuals = kb.getIndividuals();
		for(Iterator iit = individuals.iterator(); iit.hasNext();) {
			ATermAppl ind = (ATermAppl) iit.next();
			Resource indRes = resourceFactory.getResource(ind.toString(), true);

			Set types = kb.getTypes(ind, true);
			if(types != null) {
				for(Iterator it = types.iterator(); it.hasNext();) {
					Set eqTypes = (Set) it.next();
					for(Iterator it2 = eqTypes.iterator(); it2.hasNext();) {
						ATermAppl type = (ATermAppl) it2.next();
						Resource typeRes = resourceFactory.getResource(type.toString(), true);
						indRes.addResourceType(typeRes);
					}
				}
			}
		}
	}
	
    /**
     * Converts each statement into one quad, or one quad per reification. Bad input (a predicate,
     * subject or object with no URI, or an unexpected node kind) ends the whole JVM with
     * System.exit.
     */
    public void processStatements(Model model) throws AllontoException {
    	log.info("Processing statements");
    	log.info(model.size() + " statements to be processed");
    	StmtIterator it = model.listStatements();
		int ctr10000 = 0;
		int ctr = 0;
    	while(it.hasNext()){
    		// The session is flushed every 10000 statements to bound pending changes; ctr10000
    		// counts completed blocks, so after 30000 statements the log reads 30000.
    		if(++ctr == 10000){
    			ctr = 0;
    			ctr10000++;
    			log.info("statements processed=" + ctr10000 * 10000);
    			
    			try{
    				Session sess = HibernateUtil.currentSession();
    				sess.flush();
    			}catch(HibernateException he){
    				he.printStackTrace();;
    			}
    			log.info("done.");
    		}
    		Statement statement = it.nextStatement();
    		log.info("processing " + statement.asTriple());
    		Property predicate = statement.getPredicate();
    		String predicateAcc = predicate.getURI();
    		if(predicateAcc == null){
    			log.fatal("the following predicate is not an URI: " + predicate);
    			System.exit(1);
    		}
    		// Ignored predicates are dropped before any conversion, so no quad, context or
    		// restriction processing happens for them.
    		if(ignoredPredicates.contains(predicateAcc)){
    			log.info("The predicate " + predicateAcc + " is ignored");
    			log.info("subject=" + statement.getSubject());
    			log.info("object=" + statement.getObject());
    			continue;
    		}
    		
    		com.hp.hpl.jena.rdf.model.Resource subject = statement.getSubject();
    		
    		String subjectAcc = null;
    		// Unlike the collection phases, an anonymous restriction subject is kept here under
    		// its toString key; only RDF lists are skipped.
    		if(subject.isAnon()){
    			if(subject.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
    				subjectAcc = subject.toString();
    			}else if(subject.canAs(com.hp.hpl.jena.rdf.model.RDFList.class)){
    				log.info("List Description. No need to process it");
    				continue;
    			}else{
    				subjectAcc = subject.toString();
    				log.info("created Anonymous subject=" + subjectAcc);
    				log.info("predicate=" + predicateAcc);
    				log.info("object=" + statement.getObject());
    			}
    		}else{
    			subjectAcc = subject.getURI();
    			if(subjectAcc == null){
    				log.fatal("the following subject has no URI: " + subject);
    				System.exit(1);
    			}
    		}
    		
    		RDFNode object = statement.getObject();
    		Entity objectNode = null; 
    		// Literal objects become string values by lexical form, with the create flag set, so
    		// an unseen literal is still stored.
    		if(object.canAs(com.hp.hpl.jena.rdf.model.Literal.class)){
    			objectNode = resourceFactory.getStringValue(object.as(com.hp.hpl.jena.rdf.model.Literal.class).getLexicalForm(), true);
    		}else if(object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)){
    			com.hp.hpl.jena.rdf.model.Resource res = object.as(com.hp.hpl.jena.rdf.model.Resource.class);
				if(res.isAnon()){
					if(object.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
						// objectNode stays null, so the statement itself is skipped below
						processRestriction(object.as(com.hp.hpl.jena.ontology.Restriction.class), subjectAcc, predicateAcc);
					}else{
						objectNode = resourceFactory.getResource(res.toString(), true);
						log.info("created Anonymous object=" + res.getId().toString());
						log.info("predicate=" + predicateAcc);
						log.info("object=" + statement.getObject());
					}
				}else{
					String resAcc = res.getURI();
					if(resAcc == null){
						log.fatal("the following resource has no URI: " + res);
						System.exit(1);
					}
					// Named objects are resolved by URI with the create flag, so properties and
					// plain resources share one lookup.
					objectNode = getResourceOrProperty(res);
				}
    		}else{
    			log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
    			System.exit(1);
    		}
			
			// A null object means the statement was consumed as a restriction; nothing else is
			// stored for it.
			if(objectNode == null){
				continue;
			}

			/********** begin code to manage reification **************************************/			
			if(statement.isReified()) {
				RSIterator rsI = statement.listReifiedStatements();
				while(rsI.hasNext()){
					ReifiedStatement rs = rsI.nextRS();
					log.info("statementReified=" + rs.getStatement().asTriple());
					log.info("ReifiedBy=" + rs);
					Context contextResource = null;
					// Every statement whose subject is the reifier; the reification vocabulary is
					// filtered out below and the rest become properties of the context.
					StmtIterator si = model.listStatements(rs, null, (RDFNode) null);
					while(si.hasNext()){
						Statement st = si.nextStatement();
						com.hp.hpl.jena.rdf.model.Resource pred = st.getPredicate();
						String predAcc = pred.getURI();
						if(predAcc == null){
							log.warn("the following predicate is not an URI: " + predicate);
							continue;
						}
						if(predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject")
								||predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate")
								||predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object")
								||predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")){
							// reification vocabulary itself is not stored as context
						}else{
							// The context resource is looked up lazily, on the first real property,
							// and is keyed by the reifier's blank node id or its URI.
							if(contextResource == null){
								String contextAcc = null;
								if(rs.isAnon()){
									contextAcc = rs.getId().toString();
								}else{
									contextAcc = rs.getURI();
								}
								if(contextAcc == null){
									log.fatal("Found a reified statement with no identifier");
									System.exit(1);									
								}
								contextResource = resourceFactory.getContext(contextAcc, true);
							}

							// Context predicates get a synthetic "INT" inverse when they lack one,
							// the same as ordinary predicates in addQuad.
							Resource contextProp = resourceFactory.getResource(predAcc, true);
							if(contextProp.getInverse() == null){
								Resource inverseRes = resourceFactory.getResource(predAcc + "INT", true);
								inverseRes.setNamedProperty(false);
								contextProp.setInverse(inverseRes);
							}
							RDFNode target = st.getObject();
							Entity contextTarget = null;
							// Context values are converted as statement objects are, except that
							// an anonymous restriction here ends the JVM instead of being
							// expanded.
							if(target.canAs(com.hp.hpl.jena.rdf.model.Literal.class)){
								contextTarget = resourceFactory.getStringValue(target.as(com.hp.hpl.jena.rdf.model.Literal.class).getLexicalForm(), true);
							}else if(target.canAs(com.hp.hpl.jena.rdf.model.Resource.class)){
								com.hp.hpl.jena.rdf.model.Resource res = target.as(com.hp.hpl.jena.rdf.model.Resource.class);
								if(res.isAnon()){
									if(target.canAs(com.hp.hpl.jena.ontology.Restriction.class)){
										log.fatal("code needed to handle restriction used in reification");
										System.exit(1);
									}else{
										contextTarget = resourceFactory.getResource(res.toString(), true);
									}
								}else{				    		
						    		String resAcc = res.getURI();
						    		if(resAcc == null){
						    			log.fatal("the following resource has no URI: " + res);
						    			System.exit(1);
						    		}
									contextTarget = resourceFactory.getResource(res.getURI(), true);
						    	}
							}else{
								log.fatal("the following object is not an URI, a blank node nor a Literal: " + object);
								System.exit(1);
							}
							contextResource.addTarget(contextProp,  contextTarget);
						}
					}
					// contextResource is still null when the reifier carries only reification
					// vocabulary, and the quad is then stored with no context.
					addQuad(subjectAcc, predicateAcc, objectNode, contextResource);
				}
			} else{
				addQuad(subjectAcc, predicateAcc, objectNode, null);				
			}
			/********** end code to manage reification **************************************/				    		
    	}
    }
    /**
     * Resolves a named node by URI, creating it if needed.
     */
    private Entity getResourceOrProperty(com.hp.hpl.jena.rdf.model.Resource res) throws AllontoException{
    	return resourceFactory.getResource(res.getURI(), true);
    }
    
    
    /**
     * Resolves subject and predicate with the create flag, applies at most one mapping rule, and
     * stores the result as a type, an inverse or a target link.
     */
    private void addQuad(String subjectAcc, String predicateAcc, Entity objectNode, Context contextNode) throws AllontoException{
	    	Resource subjectResource = resourceFactory.getResource(subjectAcc, true);
    	Resource predicateResource = resourceFactory.getResource(predicateAcc, true);
    	
    	Object [] mappingTuple = null;
    	// The tables are tried in the order subject, predicate, object, and only the first hit is
    	// checked. If that rule fails its test, other rules that might match are not tried.
    	if(((mappingTuple = (Object [])mappingFromSubjects.get(subjectResource))!= null) ||
    	   ((mappingTuple = (Object [])mappingFromPredicates.get(predicateResource))!= null) ||
    	   ((mappingTuple = (Object [])mappingFromObjects.get(objectNode))!= null)){
    		Object matchingSubject = mappingTuple[0];
    		Object matchingPredicate = mappingTuple[1];
    		Object matchingObject = mappingTuple[2];
	    	// A matching part that is a Resource must equal the actual part; a string part matches
	    	// anything and becomes a placeholder name. Example: a rule with subject "X", predicate
	    	// variable isa and object "Y", against (A, isa, B), binds X to A and Y to B for the
	    	// created paths.
	    	if((!(matchingSubject instanceof Resource) || matchingSubject.equals(subjectResource)) &&
   			   (!(matchingPredicate instanceof Resource) || matchingPredicate.equals(predicateResource)) &&
    		   (!(matchingObject instanceof Resource) || matchingObject.equals(objectNode))){
    			//Perform mapping
    			Resource newSubjectResource = (Resource) retrieveResource((String) mappingTuple[3], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
    			Resource newPredicateResource = (Resource) retrieveResource((String) mappingTuple[4], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
    			Entity newObjectNode = (Entity) retrieveResource((String) mappingTuple[5], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
    			subjectResource = newSubjectResource;
    			predicateResource = newPredicateResource;
    			objectNode = newObjectNode;
    			// A part that resolves to nothing drops the statement.
    			if(subjectResource == null || predicateResource == null || objectNode == null){
    				return;
    			}
    		}
    	}
    	// A type statement adds the object as a resource type instead of a target link, which
    	// requires the object to be a Resource.
    	if(predicateResource == typeProperty){
    		subjectResource.addResourceType((Resource)objectNode);
    	}else if(predicateResource.equals(inverseProperty)){
    		// Inverse links cannot carry a context; one that has a context ends the JVM.
    		if(contextNode != null){
    			log.error("Context specified for an inverse property");
    			System.exit(1);
    		}
    		subjectResource.setInverse((Resource)objectNode);
    	}else{
    		// Makes sure every predicate used for a link has an inverse, creating an unnamed
    		// "<acc>INT" one when needed.
    		if(predicateResource.getInverse()==null){
    			Resource inverseRes = resourceFactory.getResource(predicateResource.getAcc() + "INT", true);
    			inverseRes.setNamedProperty(false);
    			predicateResource.setInverse(inverseRes);
    		}
    		subjectResource.addTarget(predicateResource, objectNode, contextNode);
    	}
    }

    /**
     * Resolves a dotted path such as "X.hasParent". The first token that resolves gives the start:
     * a variable, or a placeholder bound to the matched subject, predicate or object. Each later
     * token must resolve to a Resource and is followed as a predicate through getTarget. Example:
     * X bound to A gives A's target for the hasParent variable.
     */
    private Object retrieveResource(String statement, Object matchingSubject, Object matchingPredicate, Object matchingObject, Resource subjectResource, Resource predicateResource, Entity objectNode){
    	log.info("retrieving resource for statement=" + statement);
    	Object newResource = null;
		StringTokenizer st  =  new StringTokenizer(statement,".");
		while (st.hasMoreTokens()){
			String token = st.nextToken();
			log.info("processing token=" + token);
			// Variables are checked before placeholders, so a variable name shadows a placeholder
			// with the same name.
			Object tokenResource = variables.get(token);
			if(tokenResource == null){
				if(token.equals(matchingSubject)){
					tokenResource = subjectResource;
				}else if(token.equals(matchingPredicate)){
					tokenResource = predicateResource;
				}else if(token.equals(matchingObject)){
					tokenResource = objectNode;
				}
			}
			log.info("associated resource=" + tokenResource);
			if(newResource == null){
				newResource = tokenResource;
				continue;
			}
			if(tokenResource instanceof Resource){
				newResource = ((Resource)newResource).getTarget((Resource)tokenResource);
				continue;
			} 
			// A token that resolves to nothing or to a non-Resource after the start is logged and
			// skipped, and the current value is left unchanged.
			log.error("tokenResource " + tokenResource + " cannot be utilised as a predicate");
		}
		if(newResource != null){
			log.info("corresponding resource=" + newResource + " of class " + newResource.getClass());
		}
    	return newResource;
    }
    
	public static String toString(Object o) {
		String ident = o.toString();
		ident.indexOf('#');
		return ident;
	}
	

	/**
	 * First links the subject to the onProperty target through staticDefProperty. For
	 * allValuesFrom, hasValue and someValuesFrom, it then stores the original statement with the
	 * restriction's value as object. The context of that statement is the "<property>cntx"
	 * context, which holds the onProperty link. Cardinality restrictions stop after the staticDef link.
	 */
	private void processRestriction(com.hp.hpl.jena.ontology.Restriction restriction, String subjectAcc, String predicateAcc) throws AllontoException {
		//Code added to manage restriction in Jena
		Statement stmt = restriction.getModel().getProperty(
				restriction, restriction.getModel().createProperty("http://www.w3.org/2002/07/owl#onProperty"));
		// With no onProperty, nothing at all is stored for the restriction or its statement.
		if(stmt == null){
			log.warn("OnProperty should be specified for restriction");
			return;
		}
		RDFNode n = stmt.getObject();
		if(n == null){
			log.fatal("the target of a 'onProperty' is null");
			System.exit(1);
		}
		String propAcc = null;
		// Only a property node with a URI is accepted; a property without a URI returns quietly,
		// and any other node ends the JVM.
		if(n.canAs(com.hp.hpl.jena.rdf.model.Property.class)){
			com.hp.hpl.jena.rdf.model.Property prop = null;
			prop = n.as(com.hp.hpl.jena.rdf.model.Property.class);
			if(prop == null){
				log.fatal("Problem during the conversion of a RDFNode to a Property");
				System.exit(1);
			}
			propAcc = prop.getURI();
			if(propAcc == null){
				log.error("The OnProperty of a restriction must have a valid URI");
				return;
			}
		}else{
			log.error("the target of a 'onProperty' is not a property");
			System.exit(1);
		}
		Entity objectNode = resourceFactory.getResource(propAcc, true);
		// The staticDef link is stored through addQuad with no context, so mapping rules apply to
		// it as well.
		addQuad(subjectAcc, staticDefProperty.getAcc(), objectNode, null);
		
		//Following also to manage restriction in Jena
		Object o = null;
		// Only value restrictions carry an object to store; cardinality restrictions stop here and
		// keep only the staticDef link.
		if(restriction.isAllValuesFromRestriction()){
			o = restriction.asAllValuesFromRestriction().getAllValuesFrom();
		}else if(restriction.isHasValueRestriction()){
			o = restriction.asHasValueRestriction().getHasValue();
		}else if(restriction.isSomeValuesFromRestriction()){
			o = restriction.asSomeValuesFromRestriction().getSomeValuesFrom();;
		}else if(restriction.isCardinalityRestriction() || restriction.isMaxCardinalityRestriction() || restriction.isMinCardinalityRestriction()){
			//nothing to do here
			return;
		}else{
			log.error("type of restriction not expected=" + restriction);
			System.exit(1);
		}
		if(o == null){
			log.error("The value of a restriction is null");
			return;
		}
		// A literal value, which can come from hasValue, is stored by lexical form; a named class
		// or individual is stored by URI. An anonymous value ends the JVM.
		if(((RDFNode) o).canAs(com.hp.hpl.jena.rdf.model.Literal.class)){
			objectNode = resourceFactory.getStringValue(((RDFNode) o).as(com.hp.hpl.jena.rdf.model.Literal.class).getLexicalForm(), true);
		}else if(((RDFNode) o).canAs(com.hp.hpl.jena.rdf.model.Resource.class)){
			com.hp.hpl.jena.rdf.model.Resource res = ((RDFNode) o).as(com.hp.hpl.jena.rdf.model.Resource.class);
			if(res.isAnon()){
				log.fatal("Restriction on anonymous classes is not suported");
				System.exit(1);
			}else{				    		
				String resAcc = res.getURI();
				if(resAcc == null){
					log.fatal("the following target of restriction has no URI: " + res);
					System.exit(1);
				}
				objectNode = resourceFactory.getResource(resAcc, true);
			}
		}
		

		/********** begin code to manage reification embedded in restrictions **************************************/			
		Context contextNode = resourceFactory.getContext(propAcc + "cntx", true);

		Resource propertyNode = resourceFactory.getResource(propAcc, true);
		contextNode.addTarget(onProperty, propertyNode);
				
		addQuad(subjectAcc, predicateAcc, objectNode, contextNode);
		
		/********** end code to manage reification **************************************/				    		
	}
	
	}

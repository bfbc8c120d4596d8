/*
 * Loads an OWL document into the allonto data model. Jena, or Pellet's OWLReasoner when inference
 * is requested, reads the file, and the shared resource factory creates the matching resources,
 * properties, string values, contexts and links, with the current Hibernate session flushed after
 * each bulk stage. The parse overloads first set up per-parse state: ignored predicates,
 * well-known predicate resources, configured variables and rewrite rules. They then run a fixed
 * order: reifiers become contexts, resources and properties are created, properties get inverses
 * and transitivity (and, with inference, sub-property and subclass links), and finally every
 * statement becomes a quad. processStatements hands each triple to addQuad, which may rewrite it
 * through the rules with retrieveResource before linking it, so all three depend on fields that
 * only parse fills.
 */
package fr.unice.bioinfo.util;

import aterm.ATermAppl;

import com.hp.hpl.jena.ontology.DatatypeProperty;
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
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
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

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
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

/**
 * Parse an OWL (Web Ontology) file. OWL is built on top of RDF. OWL files
 * contains Classes, sub-classes....
 * 
 */

public class OwlReader extends SWReader {
    private static Log log = LogFactory.getLog(OwlReader.class);

    /**
     * Static, so it is shared by every instance and by the static createContexts; parse
     * re-initialises the factory's properties at the start of each run.
     */
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
    
    /**
     * Well-known predicate resources fetched from the factory at the start of each parse.
     * processClasses, processProperties and addQuad link through subClassProperty,
     * subPropertyProperty, typeProperty and inverseProperty, so those stay null until parse has
     * run.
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
     * Predicate URIs read from ignored.predicate; any statement whose predicate URI is in this
     * list is skipped by processStatements, which needs parse to have set it.
     */
    private List ignoredPredicates = null;
    
    /**
     * Configured variable names mapped to the resources their idents resolve to. These entries,
     * and the rules in the three maps below, are added during parse and never removed, so they
     * carry over to later parses on the same instance.
     */
    private Map  variables = new Hashtable();
    /**
     * Rewrite rules keyed by the first resource among their matching subject, predicate and
     * object. Each value is a six-slot tuple: three matching values (a resource or a raw ident
     * string), then the three raw thenCreates idents.
     */
    private Map  mappingFromSubjects = new Hashtable();
    private Map  mappingFromPredicates = new Hashtable();
    private Map  mappingFromObjects = new Hashtable();
    
    /**
     * Command-line entry point. OWL_FILE, USE_INFERENCE and PROCESS_IMPORTS come from system
     * properties, and each flag is true only for the text "true" in any case, so a missing value
     * means false. A failure to open the default session is ignored and parsing still starts.
     */
    public static void main(String[] args) throws AllontoException {
        try {
            HibernateUtil.createDefaultSession();
        } catch (HibernateException e1) {}
        
        String owlFile = System.getProperty("OWL_FILE");
        String inf = System.getProperty("USE_INFERENCE");
        boolean useInference = "true".equalsIgnoreCase(inf);
        String imports = System.getProperty("PROCESS_IMPORTS");
        boolean processImports = "true".equalsIgnoreCase(imports);
        new OwlReader().parse(owlFile, useInference,processImports);
        
        try {
            HibernateUtil.closeSession();
            log.info("done...");
        } catch (HibernateException he) {
            he.printStackTrace();
        }
    }
    
    /**
     * Parse an OWL file and instantiate a graph
     * 
     * @param owlFile
     *            name of the OWL file
     * @param useInference
     *            use pellet order to get inferred facts
     * @param processImports 
     * 		     whether or not to process imports   
     * 
     */
    public int parse(String owlFile, boolean useInference, boolean processImports) 
            throws AllontoException {

        // Falls back to an empty configuration. Under it no predicate is ignored, no variables or
        // rules are defined, and the instance-of accession takes its default INSTANCEOF.
        Configuration configuration = AllontoFactory.getConfig().getConfiguration();
        if (configuration == null) {
            configuration = new BaseConfiguration();
        }
        
        return parse(owlFile, configuration, useInference, processImports);
    }
    
    
    /**
     * Parse an OWL file and instantiate a graph
     * 
     * @param owlFile
     *            name of the OWL file
     * @param configuration 
     * 		     configuration to use              
     * @param cnx
     *            database connection
     * @param useInference
     *            use pellet order to get inferred facts
     * @param processImports 
     * 		     whether or not to process imports                 
     * 
     */
    public int parse(String owlFile, Configuration configuration, Connection cnx, boolean useInference, boolean processImports) 
            throws AllontoException {
        
        // A session on the given connection is opened for this parse, then flushed and closed,
        // also when the parse fails; Hibernate errors are printed and parsing goes on.
        try {
            HibernateUtil.createSession(cnx);
        } catch (HibernateException e1) {
            e1.printStackTrace();
        }
        
        int result = 0;
        try {
            result = parse(owlFile, configuration, useInference, processImports);
        } finally {
            try {
                Session sess = HibernateUtil.currentSession();
                sess.flush();
                HibernateUtil.closeSession();
            } catch (HibernateException e1) {
                e1.printStackTrace();
            }
        }
        
        return result;

    }
    
    
    /**
     * Parse an OWL file and instantiate a graph
     * 
     * @param owlFile
     *            name of the OWL file
     * @param configuration 
     * 		     configuration to use              
     * @param useInference
     *            use pellet order to get inferred facts
     * @param processImports 
     * 		     whether or not to process imports                 
     * 
     */
    
    
    public int parse(String owlFile, Configuration configuration, boolean useInference, boolean processImports) 
            throws AllontoException {
       
        log.info("processing owl file=" + owlFile);
        fireOwlParsingEvent("processing owl file=" + owlFile);
        
        System.out.println("OwlReader is reading ::::::::"+owlFile);
        
        // Re-initialises the factory's properties before the well-known predicates below are
        // fetched from it.
        resourceFactory.initProperties();
        
        // Each statement's predicate URI is checked against this list in processStatements.
        ignoredPredicates = configuration.getList("ignored.predicate");
        
        // The instance-of accession comes from predicate.instanceof, and onProperty is fixed to
        // the OWL onProperty URI; both are created if absent.
        instanceOfProperty  = resourceFactory.getResource(configuration.getString("predicate.instanceof", "INSTANCEOF"),true);
        onProperty = resourceFactory.getResource("http://www.w3.org/2002/07/owl#onProperty",true); 
        inverseProperty = resourceFactory.getInverseProperty();
        subPropertyProperty = resourceFactory.getSubPropertyProperty();
        subClassProperty = resourceFactory.getSubClassProperty();
        nameProperty = resourceFactory.getNameProperty();
        trueProperty = resourceFactory.getTrueProperty();
        typeProperty = resourceFactory.getTypeProperty();
        staticDefProperty = resourceFactory.getStaticDefProperty();
        
        System.out.println("here1");
        
        // Only the size of this list matters: each defvar entry is then re-read by index, so
        // defvar(0), defvar(1) and so on must each have a name and an ident. A defvar whose ident
        // the factory does not resolve is left out, and a rule naming it then treats the name as a
        // plain ident string.
        Object value = configuration.getList("statementsCreation.defvar[@name]");
        String varName = null;
        String varIdent = null;
        Resource varResource = null;
        if (value instanceof Collection) {
            List list = new ArrayList( (Collection) value);
            for (int counter = 0; counter < list.size(); counter++) {
                varName = configuration.getString("statementsCreation.defvar(" + counter + ")[@name]");
                varIdent = configuration.getString("statementsCreation.defvar(" + counter + ")[@ident]");
                varResource = resourceFactory.getResource(varIdent);
                if (varResource != null) {
                    variables.put(varName, varResource);
                }
            }
        }
        
        // Rules are counted by their whenFound subject idents and then read by index. Each of the
        // six idents must be set, because a missing one comes back null and Hashtable.get throws
        // on a null key.
        value = configuration.getList("statementsCreation.map.whenFound.subject[@ident]");
        String matchingSubjectId = null;
        String matchingPredicateId = null;
        String matchingObjectId = null;
        String createdSubjectId = null;
        String createdPredicateId = null;
        String createdObjectId = null;
        
        if (value instanceof Collection) {
            List list = new ArrayList( (Collection) value);
            for (int counter = 0; counter < list.size(); counter++) {
                matchingSubjectId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.subject[@ident]");
                matchingPredicateId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.predicate[@ident]");
                matchingObjectId = configuration.getString("statementsCreation.map(" + counter + ").whenFound.object[@ident]");
                createdSubjectId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.subject[@ident]");
                createdPredicateId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.predicate[@ident]");
                createdObjectId = configuration.getString("statementsCreation.map(" + counter + ").thenCreates.object[@ident]");
                
                // A matching ident that names a variable becomes that variable's resource; any
                // other ident stays a string. In addQuad such a string matches anything, and in
                // retrieveResource it stands for the statement's subject, predicate or object.
                Object matchingSubject = variables.get(matchingSubjectId);
                if (matchingSubject == null) matchingSubject = matchingSubjectId;
                Object matchingPredicate = variables.get(matchingPredicateId);
                if (matchingPredicate == null) matchingPredicate = matchingPredicateId;
                Object matchingObject = variables.get(matchingObjectId);
                if (matchingObject == null) matchingObject = matchingObjectId;
                
                Object createdSubject = variables.get(createdSubjectId);
                if (createdSubject == null) createdSubject = createdSubjectId;
                Object createdPredicate = variables.get(createdPredicateId);
                if (createdPredicate == null) createdPredicate = createdPredicateId;
                Object createdObject = variables.get(createdObjectId);
                if (createdObject == null) createdObject = createdObjectId;
                
                // The tuple keeps the three resolved matching values but only the raw thenCreates
                // idents. retrieveResource turns each created ident into an entity anew for every
                // statement the rule matches.
                Object[] mappingTuple = new Object[] { 
                        matchingSubject, matchingPredicate, matchingObject, 
                        createdSubjectId, createdPredicateId, createdObjectId  
                };
                
                // A rule is indexed under the first of its matching subject, predicate or object
                // that is a resource, checked in that order. A rule with none of them is dropped,
                // and a later rule with the same key replaces an earlier one. Example: whenFound
                // subject "s" (no variable) and predicate "p" (a variable) files the rule under
                // p's resource.
                if (matchingSubject instanceof Resource) {
                    mappingFromSubjects.put(matchingSubject, mappingTuple);
                } else if (matchingPredicate instanceof Resource) {
                    mappingFromPredicates.put(matchingPredicate, mappingTuple);
                } else if (matchingObject instanceof Resource) {
                    mappingFromObjects.put(matchingObject, mappingTuple);
                }
            }
        }
        
        System.out.println("here1. useInference="+useInference);
        
        // Stays 0 only if the model has no statements; otherwise it receives processStatements'
        // count, which includes skipped statements.
        int nbStatements = 0;
        
        // With inference, Pellet loads the file itself and its knowledge base supplies the
        // properties, classes and individuals; processImports is not read on this path.
        if (useInference) {
            OWLReasoner reasoner = new OWLReasoner();
            reasoner.load(owlFile);
            createContexts(reasoner.getModel());
            
            System.out.println("after load");
            KnowledgeBase kb = reasoner.getKB();
            
            log.info("Ontology = " + kb.getInfo());
            
            /* create all the properties */
            createResources(kb.getProperties(), true);
            
            /* create all the classes */
            createResources(kb.getClasses(), true);
            
            /* create all the individuals */
            createResources(kb.getIndividuals(), true);
            
            // Every subject of the loaded model is also created. URI subjects become concrete
            // resources and other blank nodes become blank resources keyed by their string form.
            // Anonymous restrictions and RDF lists are left out, and processStatements skips
            // statements about them too.
            Set concreteResourcesToCreate = new HashSet();
            Set blankResourcesToCreate = new HashSet();
            ResIterator rit = reasoner.getModel().listSubjects();
            while(rit.hasNext()) {
                com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
                String subjectAcc = null;
                System.out.println("processing "+subjectAcc);
                if(subject.isAnon()) {
                    if (subject.canAs(Restriction.class)) {
                        log.info("RestrictionClassDescription. No need to process it");
                    } else if (subject.canAs(RDFList.class)) {
                        log.info("List Description. No need to process it");
                    } else {
                        blankResourcesToCreate.add(subject.toString());
                    }
                } else {
                    concreteResourcesToCreate.add(subject.getURI());   
                }
            }
            
            // Concrete and blank resources are created in separate calls because the factory takes
            // the concrete flag per batch; sets keep each identifier once.
            createResources(concreteResourcesToCreate, true);
            createResources(blankResourcesToCreate, false);
            
           /* create subproperty and inverse links */
            processProperties(kb);
            
           /* create subclass links */
            processClasses(kb);
            
            /* process statements */
            nbStatements = processStatements(reasoner.getModel());
        } else {
            // Without inference, the file is read into an in-memory OWL model whose document
            // manager follows owl:imports only when processImports is set.
            OntDocumentManager mgr = new OntDocumentManager();
            mgr.setProcessImports( processImports );
            OntModelSpec     spec = new OntModelSpec( OntModelSpec.OWL_MEM );
            spec.setDocumentManager( mgr );
            OntModel model  = ModelFactory.createOntologyModel( spec, null );

            model.read( owlFile );
            createContexts(model);

            // URIs, blank-node strings and literal forms are collected into sets, so each is
            // created once however often it occurs in the model.
            Set concreteResourcesToCreate = new HashSet();
            Set blankResourcesToCreate = new HashSet();
            Set propertiesToCreate = new HashSet();
            Set stringValuesToCreate = new HashSet();
            Set allProperties = new HashSet();
            
            Set subClassStatements = new HashSet();
            Set restrictions = new HashSet();
            
            log.info("collecting resources to create");
            
            // Named classes are collected here so that classes never used as a statement subject
            // or object still get a resource.
            ExtendedIterator cit = model.listNamedClasses();
            while ( cit.hasNext() ) {
                com.hp.hpl.jena.rdf.model.Resource cl = ( com.hp.hpl.jena.rdf.model.Resource ) cit.next();
                concreteResourcesToCreate.add(cl.getURI());
            }
            cit.close();
        
            // Every kind of property is gathered. A property listed under several kinds, such as
            // one both functional and object, collapses to one entry in each set, since Jena
            // resources compare by node.
            ExtendedIterator pit = model.listAnnotationProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listDatatypeProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listFunctionalProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listInverseFunctionalProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listObjectProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listOntProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listSymmetricProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
        
            pit = model.listTransitiveProperties();
            while ( pit.hasNext() ) {   
                Property prop = ( Property ) pit.next();
                propertiesToCreate.add(prop.getURI());
                allProperties.add(prop);
            }
            pit.close();
            
            log.info("starting creating properties");
            // Properties are created and given inverses before the other resources, so the
            // synthetic INT inverses exist by the time statements use the properties.
            createResources(propertiesToCreate, true);
            log.info("properties created");
            
            // Takes the Jena Property objects rather than the URI set, because inverses, symmetry
            // and transitivity are read from the model through them.
            processProperties(allProperties);
            
            // Subjects are filtered by the same rules as on the inference path: restrictions and
            // RDF lists are skipped, other blank nodes are keyed by string form.
            ResIterator rit = model.listSubjects();
            while(rit.hasNext()) {
                com.hp.hpl.jena.rdf.model.Resource subject = rit.nextResource();
                if(subject.isAnon()) {
                    if (subject.canAs(Restriction.class)) {
                        log.info("RestrictionClassDescription. No need to process it");
                    } else if (subject.canAs(RDFList.class)) {
                        log.info("List Description. No need to process it");                  
                    } else {
                        blankResourcesToCreate.add(subject.toString());
                    }
                } else {
                    concreteResourcesToCreate.add(subject.getURI());   
                }
            }
            
            // Objects add literal lexical forms as string values and resources by the same rules
            // as subjects. Members of an anonymous RDF list are only logged, not created here.
            NodeIterator oit = model.listObjects();
            while( oit.hasNext() ) {
                RDFNode object = oit.nextNode();
                if(object.canAs(Literal.class)) {
                    stringValuesToCreate.add(object.as(Literal.class).getLexicalForm());
                } else if(object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
                    com.hp.hpl.jena.rdf.model.Resource res = object.as(com.hp.hpl.jena.rdf.model.Resource.class);
                    if(res.isAnon()) {
                        if (res.canAs(Restriction.class)) {
                            log.info("RestrictionClassDescription. No need to process it");
                        } else if (res.canAs(RDFList.class)) {
                            log.info("List Description. No need to process it");
                            RDFList rdflist = res.as(RDFList.class);
                            for (Iterator list_it=rdflist.iterator();list_it.hasNext();) {
                                log.info("listItem="+list_it.next());
                            }                   
                        } else {
                            blankResourcesToCreate.add(res.toString());                    
                        }
                    } else {
                        concreteResourcesToCreate.add(res.getURI());  
                    }
                }
            }
            
            createResources(concreteResourcesToCreate, true);
            createResources(blankResourcesToCreate, false);
            // String values are pre-created only on this path; on the inference path
            // processStatements asks for them one at a time with creation on.
            createStringValues(stringValuesToCreate);
        
            /* process statements */
            nbStatements = processStatements(model);
        }
        
        // Final flush after every statement has been linked; a flush error is printed and the
        // statement count is still returned.
        try {
            Session sess = HibernateUtil.currentSession();
			sess.flush();
		} catch (HibernateException he) {
		    he.printStackTrace();
		}
        
        log.info("done...");
        
        return nbStatements;
        
    }

    /**
     * Instantiate the resources. At this stage, the resources are not linked to
     * other resources. This class must be called before any links can be
     * created.
     * 
     * @param resourcesSet
     *            identifiers of the resources to create
     * @param concrete
     *            whether the resources are concrete or blank
     */
    public void createResources(Set resourcesSet, boolean concrete) throws AllontoException {
       log.info("about to create "+resourcesSet.size()+" resources");
       fireOwlParsingEvent("creating "+resourcesSet.size()+" resources");       
       
       // Creation is delegated to the factory in a single call for the whole set. The flush
       // afterwards writes the batch out before the next stage, and a flush failure is printed
       // rather than thrown.
       resourceFactory.createResourcesIfNeeded(resourcesSet, concrete);

       try {
           Session sess = HibernateUtil.currentSession();
           sess.flush();
       } catch (HibernateException he) {
           he.printStackTrace();
       }
       
       log.info("done.");       
    }
    
    /**
     * Creates the given literal lexical forms as string values through the factory in one call,
     * then flushes the session; flush errors are printed, not thrown.
     */
    public void createStringValues(Set literalsSet) throws AllontoException {
       log.info("about to create "+literalsSet.size()+" literals");
       fireOwlParsingEvent("creating "+literalsSet.size()+" literals");
       
       resourceFactory.createStringValuesIfNeeded(literalsSet);
       
       try {
           Session sess = HibernateUtil.currentSession();
           sess.flush();
       } catch (HibernateException he) {
           he.printStackTrace();
       }
       
       log.info("done.");       
    }    

    /**
     * A reifier is the context of the statement it reifies, and holds its own statements: it is
     * made a Context before any resource is created, so that no plain resource takes its accession.
     * 
     * @param model
     *            the model whose reified statements are processed
     */
    public static void createContexts(Model model) throws AllontoException {
        RSIterator rsI = model.listReifiedStatements();
        while (rsI.hasNext()) {
            ReifiedStatement rs = rsI.nextRS();
            // An anonymous reifier is keyed by its blank-node id and a named one by its URI, which
            // is the same accession processStatements computes, so both reach one context.
            resourceFactory.getContext(rs.isAnon() ? rs.getId().toString() : rs.getURI(), true);
        }
    }

    /**
     * Adds Sub-classes to instantiated classes
     * 
     * @param kb
     *            the output of the OWL reasoner to use
     */
    public void processClasses(KnowledgeBase kb) throws AllontoException {
        
        log.info("Processing classes");
        
        // For each Pellet class, the direct subclasses come grouped in sets of equivalent classes,
        // and every member of every group gets a subclass link to that class.
        Set classes = kb.getClasses();
        Iterator cit = classes.iterator();
        while (cit.hasNext()) {
            ATermAppl clazz = (ATermAppl) cit.next();
            
            // not(_TOP_) is the reasoner's empty class, which falls under every class, so it is
            // skipped both as a class and as a subclass.
            if(clazz.toString().equals("not(_TOP_)")) continue;
            
            Resource res = resourceFactory.getResource(clazz.toString(),true);
            
            Set subClasses = kb.getSubClasses(clazz, true);
            if (subClasses != null) {
                Iterator it = subClasses.iterator();
                while (it.hasNext()) {
                    Set eqSubClasses = (Set) it.next();
                    
                    Iterator it2 = eqSubClasses.iterator();
                    while (it2.hasNext()) {
                        ATermAppl subClass = (ATermAppl) it2.next();
                        
                        if(subClass.toString().equals("not(_TOP_)")) continue;
                        
                        Resource subRes = resourceFactory.getResource(subClass.toString(),true);
                        // Links run from subclass to superclass: with B directly under A, B gets A
                        // as a target under subClassProperty.
                        subRes.addTarget(subClassProperty, res);
                    }
                }
            }            
        }
    }
    
    /**
     * Adds Sub-properties and inverses to instantiated properties
     * 
     * @param kb
     *            the output of the OWL reasoner to use
     */
    public void processProperties(KnowledgeBase kb) throws AllontoException {
        
        log.info("Processing properties");
        
        Set properties = kb.getProperties();
        Iterator pit = properties.iterator();
        while (pit.hasNext()) {
            ATermAppl prop = (ATermAppl) pit.next();
            Set subProperties = null;
            
            // If the reasoner throws ConcurrentModificationException, the trace is printed and
            // this property gets no sub-property links, but its inverse and transitivity handling
            // still run.
            try {
                subProperties = kb.getSubProperties(prop, true);
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
            
            // Single-argument lookup of the property, which relies on parse having created all
            // knowledge-base properties beforehand.
            Resource res = resourceFactory.getResource(prop.toString());
            
            if (subProperties != null) {
                Iterator it = subProperties.iterator();
                while (it.hasNext()) {
                    Set eqSubProperties = (Set) it.next();
                    
                    Iterator it2 = eqSubProperties.iterator();
                    while (it2.hasNext()) {
                        ATermAppl subProperty = (ATermAppl) it2.next();
                        
                        Resource subRes = resourceFactory.getResource(subProperty.toString(),true);
                        // Each member of each equivalence group of direct sub-properties is linked
                        // to this property through subPropertyProperty.
                        subRes.addTarget(subPropertyProperty, res);
                    }
                }
            }
            
            Role role = kb.getProperty(prop);
            Set inverses = kb.getInverses(prop);
            // Only the first inverse in the set's iteration order is used. A symmetric property
            // with no listed inverse becomes its own inverse.
            if (!inverses.isEmpty()) {
                Resource inverseProp = resourceFactory.getResource(inverses.iterator().next().toString(),true);
                res.setInverse(inverseProp);
            } else if (role.isSymmetric()) {
                res.setInverse(res);
            } else {
                // Properties with no named inverse that are not symmetric get a synthetic inverse
                // named after them plus "INT", marked as unnamed; "partOf" gets "partOfINT".
                // Datatype roles, annotation roles and ontology roles get none, nor does a property
                // that already has an inverse.
                if(!res.hasInverse() && !role.isDatatypeRole() && !role.isAnnotationRole() && !role.isOntologyRole()) {
                    Resource inverseRes = resourceFactory.getResource(role.getName()+"INT",true);
                    inverseRes.setNamedProperty(false);
                    res.setInverse(inverseRes);
                }
            }
            // Transitivity is set independently of the inverse choice above.
            if (role.isTransitive()) {
                res.setTransitive(true);
            }
        }
    }
    
    /**
     * Adds inverses and transitivity to instantiated properties
     * 
     * @param properties
     *            the Jena properties to process
     */
    public void processProperties(Set properties) throws AllontoException {
        
        log.info("Processing properties");
        
        Iterator pit = properties.iterator();
        while (pit.hasNext()) {
            Property prop = (Property) pit.next();
            
            // Plain lookup of a property that parse has already created through createResources.
            Resource res = resourceFactory.getResource(prop.getURI());
            
            if (prop.canAs(OntProperty.class)) {
                OntProperty ontProp = prop.as(OntProperty.class);
                // Reads the property declared its inverse as a plain resource (getInverse refuses one
                // not typed as a property), then falls back to getInverseOf.
                if(ontProp.hasInverse()) {
                    com.hp.hpl.jena.rdf.model.Resource inverse = ontProp.getModel().listSubjectsWithProperty(com.hp.hpl.jena.vocabulary.OWL.inverseOf, prop).nextResource();
                    if(inverse == null) {
                        inverse = ontProp.getInverseOf();
                    }
                    Resource inverseProp = resourceFactory.getResource(inverse.getURI(),true);
                    res.setInverse(inverseProp);
                } else if (ontProp.canAs(SymmetricProperty.class)) {
                    // A symmetric property with no declared inverse becomes its own inverse.
                    res.setInverse(res);
                }
                if (ontProp.canAs(TransitiveProperty.class)) {
                    res.setTransitive(true);
                }
            }
            // Any property that cannot be viewed as a DatatypeProperty and still lacks an inverse
            // gets an unnamed synthetic one, accession "X" giving "XINT". Unlike the
            // knowledge-base version, annotation properties get one here too.
            if (!prop.canAs(DatatypeProperty.class) && !res.hasInverse()) {
                Resource inverseProp = resourceFactory.getResource(prop.getURI()+"INT",true);
                inverseProp.setNamedProperty(false);
                res.setInverse(inverseProp);
            }
        }
    }
    
    /**
     * Gives each reasoner individual a resource type for every class among its direct types, which
     * arrive grouped in sets of equivalent classes; every member of every group is added.
     */
    public void processIndividuals(KnowledgeBase kb) throws AllontoException {
        
        log.info("Processing individuals");
        
        Set individuals = kb.getIndividuals();
        Iterator iit = individuals.iterator();
        while (iit.hasNext()) {
            ATermAppl ind = (ATermAppl) iit.next();
            Resource indRes = resourceFactory.getResource(ind.toString(),true);
            
            Set types = kb.getTypes(ind, true);
            if (types != null) {
                Iterator it = types.iterator();
                while (it.hasNext()) {
                    Set eqTypes = (Set) it.next();
                    
                    Iterator it2 = eqTypes.iterator();
                    while (it2.hasNext()) {
                        ATermAppl type = (ATermAppl) it2.next();
                        
                        Resource typeRes = resourceFactory.getResource(type.toString(),true);
                        indRes.addResourceType(typeRes);
                    }
                }
            }
        }
    }
    
    /**
     * Adds Subject x Predicate x Object links
     * 
     * @param model
     *            the model whose statements are processed
     * 
     * @return the number of statements processed
     */
    public int processStatements(Model model) throws AllontoException {
        
        log.info("Processing statements");
        log.info(model.size()+" statements to be processed");
        fireOwlParsingEvent("creating "+model.size()+" statements");

        StmtIterator it = model.listStatements();
        int nbStatements = 0;
        
        // Reifiers are gathered first so that statements about a reifier can be skipped below.
        // Those statements (rdf:subject, rdf:predicate, rdf:object, rdf:type and any context
        // properties) are read when the statement it reifies is processed.
        Set reifiedStatements = new HashSet();
        RSIterator rs_it = model.listReifiedStatements();
        while (rs_it.hasNext()) {
            ReifiedStatement rs = rs_it.nextRS();
            reifiedStatements.add(rs);
        }
        
        while (it.hasNext()) {
            // Adds to ImportTask's static totals, which are shared across parses, and prints its
            // statistics every statFreq statements. nbStatements counts only this model, including
            // statements skipped further down.
            ImportTask.totalStatements++;
            if(ImportTask.totalStatements%ImportTask.statFreq==0) {
                ImportTask.printStats();
            }
            nbStatements++;
            
            if(nbStatements%10000 == 0) {
                log.info("statements processed="+nbStatements);                
                log.info("done.");
            }

            Statement statement = it.nextStatement();

            if (reifiedStatements.contains(statement.getSubject())) {
                log.error("ignored statement=" + statement);
                continue;
            }

            Property predicate = statement.getPredicate();
            String predicateAcc = predicate.getURI();
            
            // A predicate without a URI ends the whole process via System.exit rather than
            // skipping the statement.
            if(predicateAcc == null) {
                log.fatal("the following predicate is not an URI: "+predicate);
                System.exit(1);
            }
            
            // do not process ignored predicate
            if (ignoredPredicates.contains(predicateAcc)) {
                continue;
            }
            
            com.hp.hpl.jena.rdf.model.Resource subject = statement.getSubject();
            String subjectAcc = null;
            // Statements about an anonymous restriction or RDF list are skipped. Other blank
            // subjects are keyed by their string form, the same key createResources was given for
            // them.
            if(subject.isAnon()) {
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
                if(subjectAcc == null) {
                    log.fatal("the following subject has no URI: "+subject);
                    System.exit(1);
                }
            }
            
            RDFNode object = statement.getObject();
            Entity objectNode = null;
            // A literal becomes a string value by its lexical form only, so datatype and language
            // tag are dropped. A URI object is resolved with creation on, an anonymous restriction
            // skips the statement, and other blank nodes map by string form.
            if (object.canAs(Literal.class)) {
                objectNode = resourceFactory.getStringValue(object.as(Literal.class).getLexicalForm(),true);
            } else if (object.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
                com.hp.hpl.jena.rdf.model.Resource res = object.as(com.hp.hpl.jena.rdf.model.Resource.class);
                if(!res.isAnon()) {
                    String resAcc = res.getURI();
                    if(resAcc == null) {
                        log.fatal("the following resource has no URI: "+res);
                        System.exit(1);
                    }
                    objectNode = getResourceOrProperty(res);
                } else {
                    if (object.canAs(Restriction.class)) {
                        continue;
                    } else {
                        objectNode = resourceFactory.getResource(res.toString(),true);
                        log.info("created Anonymous object=" + res.getId().toString());
                        log.info("subject=" + subjectAcc);
                        log.info("predicate=" + predicateAcc);
                    }
                }
            } else {
                log.fatal("the following object is not an URI, a blank node nor a Literal: "+object);
                System.exit(1);
            }
            
            // A skipped or unresolved object drops the statement before any link is made.
            if(objectNode == null) continue;

            // A reified statement yields one quad per reifier, each in that reifier's context, and
            // no quad without a context. Example: a triple reified by r1 and r2 adds two quads,
            // one in each context.
            if (statement.isReified()) {
                RSIterator rsI = statement.listReifiedStatements();
                while (rsI.hasNext()) {
                    ReifiedStatement rs = rsI.nextRS();
                    log.info("statementReified=" + rs.getStatement().asTriple());
                    log.info("ReifiedBy=" + rs);

                    Context contextResource = null;

                    StmtIterator si = model.listStatements(rs, null, (RDFNode) null);
                    while (si.hasNext()) {

                        Statement st = si.nextStatement();
                        com.hp.hpl.jena.rdf.model.Resource pred = st.getPredicate();
                        String predAcc = pred.getURI();
                        
                        if(predAcc == null) {
                            log.warn("the following predicate is not an URI: "+predicate);
                            continue;
                        }

                        // The reification vocabulary and rdf:type are structural and skipped.
                        // Every other property of the reifier becomes a link of the context: r1
                        // with property q and value X gives r1's context the target X under q.
                        if (!predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#subject")
                                && !predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate")
                                && !predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#object")
                                && !predAcc.equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#type")) {
                            
                            // The context is looked up lazily, so a reification with only structural
                            // properties yields a null context.
                            if(contextResource == null) {
                                String contextAcc = null;
                                if(rs.isAnon()) {
                                    contextAcc = rs.getId().toString();
                                } else {
                                    contextAcc = rs.getURI();
                                }
                                if(contextAcc == null) {
                                    log.fatal("Found a reified statement with no identifier");
                                    System.exit(1);
                                }
                                contextResource = resourceFactory.getContext(contextAcc,true);
                            }
                            
                            Resource contextProp = resourceFactory.getResource(predAcc,true);
                            
                            RDFNode target = st.getObject();
                            Entity contextTarget = null;
                            // Context values follow the same object rules as the main statement,
                            // except that an anonymous restriction here ends the process.
                            if (target.canAs(Literal.class)) {
                                contextTarget = resourceFactory.getStringValue(target.as(Literal.class).getLexicalForm(),true);
                            } else if (target.canAs(com.hp.hpl.jena.rdf.model.Resource.class)) {
                                com.hp.hpl.jena.rdf.model.Resource res = target.as(com.hp.hpl.jena.rdf.model.Resource.class);
                                if(!res.isAnon()) {
                                    String resAcc = res.getURI();
                                    if(resAcc == null) {
                                        log.fatal("the following resource has no URI: "+res);
                                        System.exit(1);
                                    }
                                    contextTarget = resourceFactory.getResource(res.getURI(),true);
                                } else {
                                    if (target.canAs(Restriction.class)) {
                                        log.fatal("code needed to handle restriction used in reification");
                                        System.exit(1);
                                    } else {
                                        contextTarget = resourceFactory.getResource(res.toString(),true);
                                    }
                                }
                            } else {
                                log.fatal("the following object is not an URI, a blank node nor a Literal: "+object);
                                System.exit(1);
                            }
                            
                            contextResource.addTarget(contextProp, contextTarget);
                        }
                    }

                    // Added once per reifier, after that reifier's context has collected all its
                    // properties.
                    addQuad(subjectAcc, predicateAcc, objectNode, contextResource);
                }
            } else {
                addQuad(subjectAcc, predicateAcc, objectNode, null);
            }
        }
        return nbStatements;
    }
    
    /**
     * Resolves a URI object by its URI with creation on, the same lookup used for other named
     * resources.
     */
    private Entity getResourceOrProperty(com.hp.hpl.jena.rdf.model.Resource res) throws AllontoException {
        return resourceFactory.getResource(res.getURI(),true);
    }
    
    /**
     * Links one subject, predicate and object, optionally in a context, after any rule rewriting.
     * Triples whose subject, or whose resource object, is not(_TOP_) are dropped.
     */
    private void addQuad(String subjectAcc, String predicateAcc, Entity objectNode, Context contextNode) throws AllontoException {
        
        if(!subjectAcc.equals("not(_TOP_)")) {
            if(!(objectNode instanceof Resource) || !((Resource)objectNode).getAcc().equals("not(_TOP_)")) {
                Resource subjectResource = resourceFactory.getResource(subjectAcc,true);
                Resource predicateResource = resourceFactory.getResource(predicateAcc,true);

                Object[] mappingTuple = null;
                
                // The subject's rule is tried first, then the predicate's, then the object's. Only
                // the first rule found is tested, so if it does not match, a rule filed under the
                // predicate or object is not tried.
                if ((mappingTuple = (Object[]) mappingFromSubjects.get(subjectResource)) != null ||
                        (mappingTuple = (Object[]) mappingFromPredicates.get(predicateResource)) != null ||
                        (mappingTuple = (Object[]) mappingFromObjects.get(objectNode)) != null) {

                    Object matchingSubject = mappingTuple[0];
                    Object matchingPredicate = mappingTuple[1];
                    Object matchingObject = mappingTuple[2];
                    
                    // Every matching part that is a resource must equal the statement's part,
                    // while string parts match anything. Example: a rule (s, p, o) with only p a
                    // resource matches any triple whose predicate is p.
                    if ((!(matchingSubject instanceof Resource) || matchingSubject.equals(subjectResource)) && 
                            (!(matchingPredicate instanceof Resource) || matchingPredicate.equals(predicateResource)) && 
                            (!(matchingObject instanceof Resource) || matchingObject.equals(objectNode))) {
                        // On a match the triple is replaced by the three entities built from the
                        // thenCreates idents. If any of them comes back null, the statement is
                        // dropped rather than stored half-rewritten.
                        Resource newSubjectResource = (Resource) retrieveResource((String) mappingTuple[3], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
                        Resource newPredicateResource = (Resource) retrieveResource((String) mappingTuple[4], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
                        Entity newObjectNode = (Entity) retrieveResource((String) mappingTuple[5], matchingSubject, matchingPredicate, matchingObject, subjectResource, predicateResource, objectNode);
    
                        if (newObjectNode == null)
                            System.err.println(objectNode);
                        subjectResource = newSubjectResource;
                        predicateResource = newPredicateResource;
                        objectNode = newObjectNode;
                        if (subjectResource == null || predicateResource == null || objectNode == null) {
                            return;
                        }
                    }
                }
                
                // Reference comparison: it matches only when the factory hands back the very
                // instance held in typeProperty. Such a predicate adds a resource type to the
                // subject instead of a link.
                if (predicateResource == typeProperty) {
                    subjectResource.addResourceType((Resource)objectNode);
                } else {
                    // The inverse predicate sets the subject's inverse instead of adding a link,
                    // and it ends the process if a reification context came with it.
                    if (predicateResource.equals(inverseProperty)) {
                        if (contextNode != null) {
                            log.error("Context specified for an inverse property");
                            System.exit(1);
                        }
                        if(objectNode != null) {
                            subjectResource.setInverse((Resource) objectNode);
                        }
                    } else {
                        // All other triples become a link from subject to object under the
                        // predicate, carrying the context, which may be null.
                        subjectResource.addTarget(predicateResource, objectNode, contextNode);
                    }
                }
            }
        }
    }
    
    /**
     * Builds an entity from a thenCreates ident read as dot-separated tokens: the first token
     * gives the start, and each later token is a predicate followed from the current entity with
     * getTarget. A token resolves to a configured variable, or else to the current subject,
     * predicate or object when it equals the rule's string matching ident. Example: with whenFound
     * subject "s" and variable "partner", "s.partner" yields the current subject's target under
     * partner.
     */
    private Object retrieveResource(String statement, Object matchingSubject, Object matchingPredicate, Object matchingObject, Resource subjectResource, Resource predicateResource, Entity objectNode) {
        
        log.info("retrieving resource for statement=" + statement);
        Object newResource = null;
        
        StringTokenizer st = new StringTokenizer (statement, ".");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            log.info("processing token=" + token);
            
            Object tokenResource = variables.get(token);
            if(tokenResource == null) {
                if(token.equals(matchingSubject)) {
                    tokenResource = subjectResource;
                } else if(token.equals(matchingPredicate)) {
                    tokenResource = predicateResource;
                } else if(token.equals(matchingObject)) {
                    tokenResource = objectNode;
                }
            }
            log.info("associated resource=" + tokenResource);
            
            if(newResource == null) {
                newResource = tokenResource;
            } else {
                // A later token that resolves to nothing or to a non-resource is logged and
                // skipped, and the path continues from the current entity.
                if (tokenResource instanceof Resource) {
                    newResource = ((Resource)newResource).getTarget((Resource)tokenResource);
                } else {
                    log.error("tokenResource "+tokenResource+" cannot be utilised as a predicate");
                }
            }
        }
        if(newResource != null) {
            log.info("corresponding resource="+newResource+" of class "+newResource.getClass());
        } else {
            log.info("Failed to retrieve resource");
        }
        return newResource;
    }
    
    /**
     * Returns o.toString() unchanged; a null argument throws NullPointerException.
     */
    public static String toString(Object o) {
        String ident = o.toString();
        int index = ident.indexOf('#');
        return ident;
    }
}

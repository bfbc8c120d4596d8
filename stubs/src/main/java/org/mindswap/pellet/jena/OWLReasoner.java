package org.mindswap.pellet.jena;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import org.mindswap.pellet.KnowledgeBase;

/**
 * STAND-IN for the Jena reasoner front end of Pellet 1 (org.mindswap.pellet.jena.OWLReasoner),
 * which no registry serves. It hands on to Pellet 2: an OntModel on PelletReasonerFactory's
 * spec, and the Pellet KnowledgeBase behind it.
 */
public class OWLReasoner {

	private OntModel model;

	/**
	 * Reads the ontology (a file name or URL) and loads it into the reasoner.
	 */
	public void load(String uri) {
		model = ModelFactory.createOntologyModel(PelletReasonerFactory.THE_SPEC);
		model.read(uri);
		((PelletInfGraph) model.getGraph()).prepare();
	}

	public KnowledgeBase getKB() {
		return ((PelletInfGraph) model.getGraph()).getKB();
	}

	public OntModel getModel() {
		return model;
	}
}

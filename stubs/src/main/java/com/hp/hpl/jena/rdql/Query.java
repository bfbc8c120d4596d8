package com.hp.hpl.jena.rdql;

import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.syntax.ElementPathBlock;
import com.hp.hpl.jena.sparql.syntax.ElementTriplesBlock;
import com.hp.hpl.jena.sparql.syntax.ElementVisitorBase;
import com.hp.hpl.jena.sparql.syntax.ElementWalker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * STAND-IN for the RDQL query class of Jena 1 (com.hp.hpl.jena.rdql), which no Jena on Maven
 * Central has. ARQ 2.8.7 parses the RDQL text; this class hands on what the allonto code reads:
 * the triple patterns (Jena graph Triples, prefixes expanded) and the result variables.
 */
public class Query {

	private final com.hp.hpl.jena.query.Query query;

	public Query(String text) {
		query = QueryFactory.create(text, Syntax.syntaxRDQL);
	}

	/**
	 * @return List<com.hp.hpl.jena.graph.Triple> in the order of the query
	 */
	public List getTriplePatterns() {
		final List triples = new ArrayList();
		ElementWalker.walk(query.getQueryPattern(), new ElementVisitorBase() {
			public void visit(ElementTriplesBlock block) {
				for (Iterator it = block.patternElts(); it.hasNext();) {
					triples.add(it.next());
				}
			}

			public void visit(ElementPathBlock block) {
				for (Iterator it = block.patternElts(); it.hasNext();) {
					triples.add(((com.hp.hpl.jena.sparql.core.TriplePath) it.next()).asTriple());
				}
			}
		});
		return triples;
	}

	/**
	 * @return List<String> of the selected variable names, without '?'
	 */
	public List getResultVars() {
		return query.getResultVars();
	}
}

/*
 * Passes a context that passes the inherited check and either is the global context or has a
 * target for property among the values. Failing that, it passes if any supercontext does.
 * Supercontexts are this context's targets under the subclass property, and each is checked by the
 * same eval.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class InExpression
	extends ContextualCriterion
	implements Criterion {
	/**
	 * One factory is fetched when the class loads and shared by every instance.
	 */
	protected static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

	private final Resource property;
	private final Collection values;

	public InExpression(Resource property, Entity values[]) {
		super();

		this.property = property;
		this.values = new HashSet();

		for (int i = 0; i < values.length; i++) {
			this.values.add(values[i]);
		}
	}

	public InExpression(Resource property, Collection values) {
		super();
		this.property = property;
		// The collection is kept, not copied, so later changes by the caller alter what eval
		// matches.
		this.values = values;
	}

	public InExpression(Resource property, Entity value) {
		super();
		this.property = property;
		this.values = new HashSet();
		values.add(value);

		// A Resource value also brings in every target it reaches through the superclass property.
		// A factory error leaves only the value itself.
		if (value instanceof Resource) {
			try {
				Set impliedValues = ( (Resource) value).getReachableTargets(resourceFactory.getSuperClassProperty());

				if (impliedValues != null) {
					values.addAll(impliedValues);
				}
			} catch (AllontoException ae) {
			}

		}
	}

	public boolean eval(Context context) {
		if (!super.eval(context)) {
			return false;
		}

		try {
			if (context == resourceFactory.getGlobalContext()) {
				return true;
			}
		} catch (AllontoException ae) {
		}

	    Set targets = context.getTargets(property);
	    // Works on a copy so that removeAll does not alter the context's own target set.
	    Set mTargets = (targets == null) ? new HashSet() : new HashSet(targets);

	    // true when the context has at least one of the wanted values
	    if (mTargets.removeAll(values)) {
		return true;
	    }

	    Set supercontexts = null;
	    try {
			supercontexts = context.getTargets(resourceFactory.getSubClassProperty());
		} catch (AllontoException ae) {
			return false;
		}

		if (supercontexts == null) {
			return false;
		}

		boolean success = false;

		// otherwise look for a matching super context
		for (Iterator it = supercontexts.iterator(); !success && it.hasNext(); ) {
			Context supercontext = (Context) it.next();

			success = eval(supercontext);
		}

		return success;
	}
}

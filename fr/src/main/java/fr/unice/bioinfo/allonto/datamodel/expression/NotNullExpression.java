/*
 * Tests that a property has a target on a context.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Resource;

/**
 * True for contexts that have a target through the property.
 */
public class NotNullExpression
	extends ContextualCriterion
	implements Criterion {

	private final Resource property;

	public NotNullExpression(Resource property) {
		super();
		this.property = property;
	}

	public boolean eval(Context context) {
		if (!super.eval(context)) {
			return false;
		}
		// Only a null result counts as absent; an empty set returned by getTargets would count as
		// present.
		return context.getTargets(property) != null;
	}
}

/*
 * Matches contexts on one property value, after the shared contextual check.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;

import java.util.Set;

/**
 * True for contexts whose targets through the property include the value.
 */
public class EqExpression
	extends ContextualCriterion
	implements Criterion {

	private final Resource property;
	private final Entity value;

	public EqExpression(Resource property, Entity value) {
		super();
		this.property = property;
		this.value = value;
	}

	public boolean eval(Context context) {
		if (!super.eval(context)) {
			return false;
		}
		// A null set means no target at all and gives false; contains uses equals, so a separate
		// StringValue with the same text also matches.
		Set targets = context.getTargets(property);
		return targets != null && targets.contains(value);
	}
}

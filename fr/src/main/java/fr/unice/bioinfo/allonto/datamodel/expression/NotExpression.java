/*
 * Negates a criterion, only for contexts that pass the contextual check.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;

public class NotExpression
	extends ContextualCriterion
	implements Criterion {

	private final Criterion expression;

	public NotExpression(Criterion expression) {
		super();
		this.expression = expression;
	}

	public boolean eval(Context context) {
		// A context failing the base check gives false, not the negation.
		return super.eval(context) && !expression.eval(context);
	}
}

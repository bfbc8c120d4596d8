/*
 * Conjunction of two criteria, checked against one context.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;

public class AndExpression
	extends ContextualCriterion
	implements Criterion {

	private final Criterion first;
	private final Criterion second;

	public AndExpression(Criterion first, Criterion second) {
		super();
		this.first = first;
		this.second = second;
	}

	/**
	 * The base contextual check runs first and && stops early, so second is never evaluated once
	 * an earlier test fails.
	 */
	public boolean eval(Context context) {
		return super.eval(context) && first.eval(context) && second.eval(context);
	}
}

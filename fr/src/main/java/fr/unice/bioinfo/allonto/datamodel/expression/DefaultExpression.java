/*
 * Has exactly the inherited time and originator check; both branches return the same value as
 * super.eval.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;

public class DefaultExpression
    extends ContextualCriterion
    implements Criterion {
    public boolean eval(Context context) {
        if (!super.eval(context)) {
            return false;
        }

        return true;
    }

}

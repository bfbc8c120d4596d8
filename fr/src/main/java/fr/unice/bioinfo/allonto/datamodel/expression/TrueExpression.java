/*
 * Passes a context only when the inherited time and originator check passes and the context has no
 * arcs. When the inherited check fails, it prints diagnostic values to standard output.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;

public class TrueExpression
    extends ContextualCriterion
    implements Criterion {

    public boolean eval(Context context) {
            if (!super.eval(context)) {
                // Calls super.eval a second time only to print its result.
                System.out.println("evalcontext="+super.eval(context));
                System.out.println(currentTime);
                System.out.println(context.getTime());
                System.out.println(context.isStart());
                System.out.println(originators);
System.out.println(context.getAssertedBy());
                return false;
            }

        if (!context.getArcs().isEmpty()) {
            return false;
        }

        return true;
    }

}

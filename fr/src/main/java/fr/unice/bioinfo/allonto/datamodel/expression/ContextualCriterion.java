/*
 * Base test on a Context. A context passes when its time is not later than the criterion's time
 * and its assertedBy is in the originator set. The time starts as the creation time, and the set
 * starts with only the factory's true property. Subclasses call eval here first.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Context;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ContextualCriterion
	implements Criterion {

    long currentTime = System.currentTimeMillis();
    Set originators = new HashSet();

    public ContextualCriterion() {
        try {
            originators.add(AllontoFactory.getResourceFactory().getTrueProperty());
        }
        catch (AllontoException e) {
            // If the factory fails, the originator set stays empty and every eval returns false.
            e.printStackTrace();
        }
    }

    public boolean eval(Context context) {
        // A context whose time equals currentTime still passes.
        if ( (context.getTime() > currentTime)
                || !originators.contains(context.getAssertedBy())) {
            return false;
        }
        return true;
    }

    public long getTime() {
        return currentTime;
    }

    public void setTime(long t) {
        this.currentTime = t;
    }

    public Collection getOriginators() {
        return originators;
    }

    public void setOriginators(Collection c) {
        // Copies into a new set, so later changes to c do not reach this criterion.
        originators = new HashSet();
        originators.addAll(c);
    }

}

/*
 * Contract for testing a Context, with a cutoff time and a collection of accepted originators.
 */
package fr.unice.bioinfo.allonto.datamodel.expression;

import fr.unice.bioinfo.allonto.datamodel.Context;

import java.util.Collection;

public interface Criterion {
    public boolean eval(Context context);

    public long getTime();

    public void setTime(long t);

    public Collection getOriginators();

    public void setOriginators(Collection originators);
}

package fr.unice.bioinfo.allonto.datamodel;

import java.util.HashSet;
import java.util.Set;

public class Connector extends Entity
{
    protected Set targets = new HashSet();

    /**
     *
     * @return Set
     */
    public Set getTargets()
    {
	return targets;
    }

    /**
     *
     * @param targets Set
     */
    public void setTargets(Set targets)
    {
	// Keeps the given set itself, and addTarget later writes into it.
	this.targets = targets;
    }

    /**
     * Adds a target; a connector contributes its own targets instead.
     *
     * @param target Object
     */
    public void addTarget(Object target)
    {
	// A connector target is flattened into its current targets. Targets added to it afterwards do
	// not show up here.
	if (target instanceof Connector)
	    {
		targets.addAll(((Connector) target).getTargets());
	    }
	else
	    {
		targets.add(target);
	    }
    }

    public boolean removeTarget(Object target)
    {
	return targets.remove(target);
    }
}

/*
 * Keeps a map from context keys to destinations, where each destination is either a single Entity
 * or a Connector grouping several targets. connectTarget and deconnectTarget write into this map,
 * and deconnectTarget stores its target under the end context that the shared resource factory
 * derives from the given one. getTargets(Criterion) replays the accepted entries in time order to
 * compute the current target set, while the other readers flatten the map into sets, per-key sets
 * or context/target pairs. Resource.FULL_COMPATIBILITY decides whether every value must be a
 * Connector or whether a lone Entity may be stored bare. Equality and hash code depend only on the
 * map.
 */
package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.datamodel.expression.Criterion;
import fr.unice.bioinfo.allonto.datamodel.expression.Expression;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A contextSwitch is a Map<Context, Entity>.<br>
 */
public class ContextSwitch extends Entity {

    /**
     * Used only for fatal messages written just before the process exits.
     */
    private static Log log = LogFactory.getLog(ContextSwitch.class);
    /**
     * Static and shared by every instance; it builds Connectors and resolves end contexts for
     * deconnectTarget.
     */
    protected static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
    /**
     * Keys are contexts (the readers cast them to Resource or Context), values are an Entity or a
     * Connector; the map is raw, so nothing enforces these types at insertion.
     */
    protected Map carcs;

    public ContextSwitch() {
        // init is called from the constructor, so a subclass override runs before the subclass's
        // own fields are initialised.
        init();
    }

    protected void init() {
        carcs = new HashMap();
    }

    /**
     * Registers target under the given context.
     */
    @SuppressWarnings("unchecked")
    protected void connectTarget(
            Context cntx,
            Entity target)
            throws AllontoException {


        // A null context ends the whole JVM with status 1 after printing a stack trace; no
        // exception reaches the caller.
        if (cntx == null) {
            new Exception().printStackTrace(); // INCONSISTENCY
            System.exit(1);
        }

        // The current value under the context decides whether to create a connector, add to one,
        // or promote a bare entity.
        Entity dest = (Entity) carcs.get(cntx);

        // In full-compatibility mode every stored value is a Connector, even when it holds a
        // single target.
        if (Resource.FULL_COMPATIBILITY) {

            if (dest == null) {
                Connector connector = resourceFactory.createConnector();
                connector.addTarget(target);
                carcs.put(cntx, connector);
            } else if (dest instanceof Connector) {
                ((Connector) dest).addTarget(target);
            } else {
                log.fatal("The target of a ressource MUST be an instance of class Connector (found " + dest.getClass() + ")");
                System.exit(1);
            }

        } else { // if (!Resource.FULL_COMPATIBILITY)

            // Outside full compatibility a first target is stored bare; for example connecting A
            // then B under one context replaces A with a Connector holding A and B.
            if (dest == null) {
                carcs.put(cntx, target);
            } else if (dest instanceof Connector) {
                ((Connector) dest).addTarget(target);
            } else if (dest instanceof Entity) {
                // Connecting the same bare target twice leaves the map unchanged instead of
                // building a connector with a duplicate.
                if (dest.equals(target)) {
                    return;
                }
                Connector connector = resourceFactory.createConnector();
                connector.addTarget(dest);
                connector.addTarget(target);
                carcs.put(cntx, connector);
            } else {
                log.fatal("The target of a ressource MUST be an instance of class Connector or Entity (found " + dest.getClass() + ")");
                System.exit(1);
            }

        }

    }

    /**
     * Registers target under the end context matching the given context.
     * @exception AllontoException
     */
    @SuppressWarnings("unchecked")
    protected void deconnectTarget(
            Context cntx,
            Entity target)
            throws AllontoException {

        if (cntx == null) {
            new Exception().printStackTrace(); // INCONSISTENCY
            System.exit(1);
        }


        // The target is added under the end context for cntx, so nothing is removed from cntx
        // itself and both entries remain for getTargets to weigh by time.
        Context removal_cntx = resourceFactory.getEndContext(cntx, true);

        Entity dest = (Entity) carcs.get(removal_cntx);

        if (Resource.FULL_COMPATIBILITY) {

            if (dest == null) {
                Connector connector = resourceFactory.createConnector();
                connector.addTarget(target);
                carcs.put(removal_cntx, connector);
            } else if (dest instanceof Connector) {
                ((Connector) dest).addTarget(target);
            } else {
                log.fatal("The target of a ressource MUST be an instance of class Connector (found " + dest.getClass() + ")");
                System.exit(1);
            }

        } else { // if (!Resource.FULL_COMPATIBILITY)

            // Stored under the end context as connectTarget stores an assertion.
            connectTarget(removal_cntx, target);
        }
    }

    public Set getTargets() {
        // Uses the criterion built by Expression.Default().
        return getTargets(Expression.Default());
    }

    /**
     * Get all targets valid for a criterion.
     * <br>Only assertions or retractions done by those originators are taken in
     * Account.<br>
     */
    public Set getTargets(Criterion criterion) {

        Set allTargetsToAdd = new HashSet();
        Set allTargetsToRemove = new HashSet();
        // Each operation is an Object[] of {Long time, "A" or "R", Set of targets}.
        List allOperations = new ArrayList();
        Iterator it = carcs.entrySet().iterator();

        /*
         * Here, we go through the list of all context switches
         * accepted by the criterion, and record an assertion or a
         * retraction of their targets, stamped with the context time.
         */
        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();
            Context context = (Context) entry.getKey();

            // Contexts the criterion rejects contribute no operation at all.
            if (!criterion.eval(context)) {
                continue;
            }

            /*
             * Get originator, timestamp and (Re)Assertion status
             * of the current context switch
             */
            boolean toBeRemoved = false;
            boolean toBeAdded = false;
            // A context counts only if its time is not after the criterion's time and its asserter
            // is among the criterion's originators; start contexts then assert, other contexts
            // retract.
            if (context.getTime() <= criterion.getTime() &&
                    !context.isStart() &&
                    criterion.getOriginators().contains(context.getAssertedBy())) {
                toBeRemoved = true; // criteria MATCH
            }
            if (context.getTime() <= criterion.getTime() &&
                    context.isStart() &&
                    criterion.getOriginators().contains(context.getAssertedBy())) {
                toBeAdded = true; // criteria MATCH
            }


            Object dest = entry.getValue();
            // A fresh set per entry so each recorded operation keeps only its own targets.
            Set allTargets = new HashSet();

            if (dest != null) {
                if (dest instanceof Connector) {
                    Set targets = ((Connector) dest).getTargets();
                    // nothing registered -> this is not a target
                    if (targets != null) {
                        allTargets.addAll(targets);
                    }
                } else if (dest instanceof Entity) {
                    allTargets.add(dest);
                } else {
                    log.fatal("The target of a ressource MUST be an instance of class Entity (found " + dest.getClass() + ")");
                    System.exit(1);
                }
            }


            /*
             * Assertion
             */
            if (toBeAdded) {
                // Times are boxed so the comparator below can sort the operation arrays.
                allOperations.add(new Object[]{new Long(context.getTime()), "A", allTargets});
                allTargetsToAdd.addAll(allTargets);
            }

            /*
             * Retraction
             */
            if (toBeRemoved) {
                allOperations.add(new Object[]{new Long(context.getTime()), "R", allTargets});
                allTargetsToRemove.addAll(allTargets);
            }


        }


        /*
         * Sort by time, assertions before retractions at equal time,
         * then replay the operations in that order.
         */
        Set allTargets = new HashSet();
        // Orders by time, then by the operation string; "A" sorts before "R", so at equal time a
        // retraction is applied last and wins.
        Comparator comp = new Comparator() {

            public int compare(Object o1, Object o2) {
                Long time1 = (Long) ((Object[]) o1)[0];
                Long time2 = (Long) ((Object[]) o2)[0];
                if (!time1.equals(time2)) {
                    return time1.compareTo(time2);
                } else {
                    return ((String) ((Object[]) o1)[1]).compareTo((String) ((Object[]) o2)[1]);
                }
            }

        };
        Collections.sort(allOperations, comp);
        Iterator op_it = allOperations.iterator();
        while (op_it.hasNext()) {
            Object[] tuple = (Object[]) op_it.next();
            // Trace: A{x}@5, R{x}@5, A{y}@7 gives {x}, then {}, then {y}.
            if (tuple[1].equals("A")) {
                allTargets.addAll((Set) tuple[2]);
            } else if (tuple[1].equals("R")) {
                allTargets.removeAll((Set) tuple[2]);
            }
        }

        /*
         * Done !
         */
        if (allTargets.isEmpty()) {
            // An empty result is returned as null, not as an empty set, so callers must test for
            // null.
            return null;
        }
        return allTargets;
    }

    /**
     * @return Map<Resource, Set<Entity>>
     */
    @SuppressWarnings("unchecked")
    public Map getTargetsMap() {

        // Ignores any criterion and time: every entry is reported, whether start or end.
        Map targetsMap = new HashMap();
        Iterator it = carcs.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();

            // The cast assumes every key is a Resource.
            Resource key = (Resource) entry.getKey();
            Object dest = entry.getValue();

            if (dest instanceof Connector) {
                Set targets = ((Connector) dest).getTargets();

                // nothing registered -> this is not a target
                if (targets != null) {
                    // The set placed here is whatever the Connector's getTargets returns.
                    targetsMap.put(key, targets);
                }

            } else if (dest instanceof Entity) {
                Set targets = new HashSet();

                targets.add(dest);

                // A bare Entity is wrapped in a one-element set so every map value is a Set.
                targetsMap.put(key, targets);
            } else {
                // Any value that is neither Connector nor Entity ends the process.
                log.fatal("The target of a ressource MUST be an instance of class Entity (found " + dest.getClass() + ")");
                System.exit(1);
            }
        }
        if (targetsMap.isEmpty()) {
            return null;
        }
        return targetsMap;
    }

    /**
     * Renvoie l'ensemble des ressources destinations pour une ressource-contexte donnée, ou null si aucune cible n'a été enregistrée.
     */
    @SuppressWarnings("unchecked")
    private synchronized Set getTargets(Resource prop) {

        // A null map is treated as fatal and ends the process.
        if (carcs == null) {
            log.fatal("arc == null for " + prop);
            System.exit(1);
        }

        Object dest = carcs.get(prop);

        // Both modes return a Connector's set; only outside full compatibility is a bare Entity
        // accepted and wrapped in a one-element set.
        if (Resource.FULL_COMPATIBILITY) {
            if (dest == null) {
                return null; // AUCUNE CIBLE ENREGISTREE
            }
            if (dest instanceof Connector) {
                return ((Connector) dest).getTargets();
            } else {
                log.fatal("The target of a ressource MUST be an instance of class Connector (found " + dest.getClass() + ")");
                System.exit(1);
            }
        } else {
            if (dest == null) {
                return null; // AUCUNE CIBLE ENREGISTREE
            }
            if (dest instanceof Connector) {
                return ((Connector) dest).getTargets();
            } else if (dest instanceof Entity) {
                Set targets = new HashSet();
                targets.add(dest);
                return targets;
            } else {
                log.fatal("The target of a ressource MUST be an instance of class Connector (found " + dest.getClass() + ")");
                System.exit(1);
            }
        }
        // Reached only after a System.exit branch; the language still requires a return here.
        return null;
    }

    /**
     * Renvoie l'ensemble des liens entre les ressources-contexte et les ressources-destination.
     * @exception AllontoException
     * @return Set<Entity[2]>
     */
    @SuppressWarnings("unchecked")
    public synchronized Set getContextualTargets()
            throws AllontoException {

        // Holds two-element arrays, which compare by identity, so equal context/target pairs are
        // not merged.
        Set results = new HashSet();
        Collection entries = carcs.entrySet();
        Iterator it = entries.iterator();

        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry) it.next();
            Resource context = (Resource) entry.getKey();
            Entity dest = (Entity) entry.getValue();

            // Keys mapped to null produce no pairs.
            if (dest == null) {
                continue;
            }

            if (dest instanceof Connector) {
                Set targets = ((Connector) dest).getTargets();

                // nothing registered -> this is not a target
                if (targets == null) {
                    // A Connector whose target set is null makes the whole call return null,
                    // dropping pairs already gathered.
                    return null;
                }

                Iterator targets_it = targets.iterator();
                while (targets_it.hasNext()) {
                    Entity tuple[] = new Entity[2];
                    tuple[0] = context;
                    tuple[1] = (Entity) targets_it.next();
                    results.add(tuple);
                }

            } else if (dest instanceof Entity) {

                Entity tuple[] = new Entity[2];
                tuple[0] = context;
                tuple[1] = dest;
                results.add(tuple);

            } else {
                log.fatal("The target of a ressource MUST be an instance of class Entity (found " + dest.getClass() + ")");
                System.exit(1);
            }

        }

        // nothing registered -> this is not a target
        if (results.isEmpty()) {
            // null rather than an empty set when no pair was found.
            return null;
        }

        return results;
    }

    /**
     * Returns the carcs.
     * @return Map
     */
    public Map getCarcs() {
        // Returns the live map, so changes made through it act on this switch directly.
        return carcs;
    }

    /**
     * Sets the carcs.
     * @param carcs The carcs to set
     */
    public void setCarcs(Map carcs) {
        // Stores the given map as is; later connectTarget calls write into the caller's map.
        this.carcs = carcs;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof ContextSwitch) {
            // Two switches are equal when their maps hold the same keys with equal destinations,
            // by each Entity's or Connector's equals.
            return getCarcs().equals(((ContextSwitch) obj).getCarcs());
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Follows equals, so the hash changes whenever the map is modified.
        return carcs.hashCode();
    }

    public String toString() {
        // Delegates to Entity's representation without listing the map.
        return super.toString();
    }
}

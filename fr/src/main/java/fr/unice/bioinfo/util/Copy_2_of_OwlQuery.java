/*
 * Translates a list of triple patterns (property, subject, target), in which any term starting
 * with "?" is a variable, into two SQL queries, then runs them on the JDBC connection of the
 * current Hibernate session. Patterns are added with addQuery and the wanted variables with
 * setResultVars. prepareQuery must run next to build the count and tuple SQL, which getResultCount
 * and getResults then execute. While building, the columns map keeps the SQL expression of each
 * variable's first occurrence, and each later occurrence adds an equality to the WHERE clause,
 * which is how patterns that share a variable are joined.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.AllontoException;
import fr.unice.bioinfo.allonto.datamodel.Entity;
import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Copy_2_of_OwlQuery {

    private static Log log = LogFactory
        .getLog(Copy_2_of_OwlQuery.class);
    private static ResourceFactory resourceFactory = AllontoFactory
        .getResourceFactory();

    /**
     * Each element is a String array of exactly three terms in the order property, subject,
     * target.
     */
    private List queries;
    private Map tablesMap;
    /**
     * Maps a variable name, without its "?", to the SQL expression that first bound it. It is an
     * instance field filled by prepareQuery.
     */
    private Map columns;
    private int nbTables;

    /**
     * The order of these names fixes the order of the selected columns and the position of each
     * entity in a result tuple.
     */
    private List resultVars;
    /**
     * Both SQL strings stay null until prepareQuery has run.
     */
    private String sqlCountQuery;
    private String sqlTupleQuery;

    public Copy_2_of_OwlQuery()
    {
        queries = new Vector();
        tablesMap = new HashMap();
        columns = new HashMap();
        nbTables = 0;
        resultVars = new Vector();
    }

    public void addQuery(String property, String subject, String target) {
        String[] query = {property, subject, target};
        queries.add(query);
    }

    public void addQuery(String[] query) {
        if(query.length != 3) {
            // A pattern of the wrong length is rejected.
            throw new IllegalArgumentException("A query mut be composed exactly of tree parts");
        }
        queries.add(query);
    }

    public void setResultVars(List vars) {
        // Copies the given list, so later changes to the caller's list do not affect the query.
        resultVars = new Vector(vars);
    }

    /**
     * Walks the patterns in order and numbers them from 1. That number suffixes every table alias,
     * so pattern 2 uses A12, CS2, A22 and C12, and the tables of different patterns stay distinct.
     * The FROM, JOIN and WHERE fragments are kept as strings and assembled at the end.
     */
    public void prepareQuery() throws AllontoException {
        int nbQuery = 0;
        Map queryColumns = new HashMap();
        String queryFrom = "";
        String queryJoin = "";
        String queryWhere = "";
        for(Iterator it = queries.iterator(); it.hasNext();) {
            nbQuery++;
            String [] query = (String [])it.next();
            String property = query[0];
            String subject = query[1];
            String target = query[2];

            String context = "";
            // "type" queries are resolved against the resourcetype table, including all superclasses
            if(property.equals(resourceFactory.getTypeProperty().getAcc())) {
                // The type table only links a resource to its types, so a type pattern must have a
                // variable subject to bind to RT<n>.resource_id.
                if(!subject.startsWith("?")) {
                    throw new AllontoException("A variable must be specifid in the subject of a 'type' query");
                }
                Resource type = resourceFactory.getResource(target, false);
                // The accepted type ids are the type plus all of its transitive superclasses, so
                // instances of subclasses also match. An unknown type has none: its id list is
                // NULL and it matches no resource.
                Set types = type == null ? null : type.getTargets(resourceFactory.getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);
                if(types == null)
                    types = new HashSet();
                if(type != null)
                    types.add(type);

                String typesString = "";
                for(Iterator tit = types.iterator(); tit.hasNext();) {
                    Resource rt =  (Resource)tit.next();
                    typesString += rt.getId();
                    if(tit.hasNext()) typesString += ",";
                }

                if(queryFrom.length() != 0) queryFrom += " JOIN ";
		queryFrom += " resourcetype as RT" + nbQuery + " ";

                String columnDesc = "RT" + nbQuery + ".resource_id";
		// A variable already bound by an earlier pattern is equated to its first column instead of
		// being bound again. Only variables listed in resultVars get a SELECT column.
		if(columns.keySet().contains(subject.substring(1))) {
		    if(queryWhere.length() != 0) queryWhere += " AND ";
		    queryWhere += columns.get(subject.substring(1)) + "=" + columnDesc;
		} else {
		    columns.put(subject.substring(1), columnDesc);
		    if(resultVars.contains(subject.substring(1)))
                        queryColumns.put(subject.substring(1), columnDesc + " AS " + subject.substring(1));
		}
		if(queryWhere.length() != 0) queryWhere += " AND ";
		// For a type with id 4 whose superclasses have ids 2 and 1, this adds "RT1.resourcetype_id
		// in (4,2,1)" for pattern 1. The order of the ids follows the iteration order of the set.
		queryWhere += " RT" + nbQuery + ".resourcetype_id in (" + (types.isEmpty() ? "NULL" : typesString) + ") ";
                continue;
            }
            Resource arcResource = null;
            Resource startResource = null;
            Resource endResource = null;
            Set arcResources = null;
	    
            // Each fixed term is looked up. If one is unknown, the pattern adds FALSE to the ANDed
            // WHERE clause, so the whole query returns no rows, and the pattern builds no further
            // SQL.
            if(!property.startsWith("?")) {
                arcResource = resourceFactory.getResource(property, false);
                if(arcResource == null) {
                    log.error("Property " + property + " not found");
                    if(queryWhere.length() != 0) queryWhere += " AND ";
                    queryWhere += " FALSE";
                    continue;
                }
            }
            if(!subject.startsWith("?")) {
                startResource = resourceFactory.getResource(subject, false);
                if(startResource == null) {
                    log.error("Resource " + subject + " not found");
                    if(queryWhere.length() != 0) queryWhere += " AND ";
                    queryWhere += " FALSE";
                    continue;
                }
            }
            if(!target.startsWith("?")) {
		endResource = resourceFactory.getResource(target, false);
		if(endResource == null) {
		    log.error("Resource " + target + " not found");
		    if(queryWhere.length() != 0) queryWhere += " AND ";
		    queryWhere += " FALSE";
		    continue;
		}
            }

            // If only the target is fixed, the pattern is reversed and the property inverted, when
            // it has an inverse. This keeps the known resource on the source side.
            if(startResource == null && endResource != null && (arcResource == null || arcResource.hasInverse())) {
                startResource = endResource;
                endResource = null;
                String temp = target;
                target = subject;
                subject = temp;
                if(arcResource != null)
                    arcResource = arcResource.getInverse();
            }

            // The set holds the property and its sub-properties, so arcs labelled with any
            // sub-property also match.
            if(arcResource != null) {
                arcResources = arcResource.getSubProperties();
                if(arcResources == null)
                    arcResources = new HashSet();
                arcResources.add(arcResource);
            }

            if(arcResource != null && arcResource.isTransitive()) {
                if(startResource != null) {
                    // The transitive closure is computed in Java from the fixed start. The SQL
                    // then only has to test membership in that id list instead of following arcs.
                    Set targets = startResource.getTargets(arcResources, Resource.TRANSITIVE_SEARCH);
                    if(targets == null)
                        targets = new HashSet();
                    // With both ends fixed, the pattern holds when the target is reached.
                    if(endResource != null) {
                        if(queryWhere.length() != 0) queryWhere += " AND ";
                        queryWhere += targets.contains(endResource) ? " TRUE" : " FALSE";
                        continue;
                    }
                    String targetsString = "";
                    for(Iterator tit = targets.iterator(); tit.hasNext();) {
                        Resource rt =  (Resource)tit.next();
                        targetsString += rt.getId();
                        if(tit.hasNext()) targetsString += ",";
                    }
                    // An unbound target variable gets its own resource table, R<n>, to carry the
                    // id. For example, if start 5 reaches ids 8 and 9, pattern 1 adds "R1.id IN
                    // (8,9)". An empty set gives IN (NULL), which matches nothing.
                    if(!columns.keySet().contains(target.substring(1))) {
			String columnDesc = "R" + nbQuery + ".id";
                        columns.put(target.substring(1), columnDesc);
			if(queryFrom.length() != 0) queryFrom += ", ";
			queryFrom += " resource AS R" + nbQuery;
			if(resultVars.contains(target.substring(1))) {
			    queryColumns.put(target.substring(1), columnDesc + " AS " + target.substring(1));
			}
		    }
		    if(queryWhere.length() != 0) queryWhere += " AND ";
		    queryWhere += " " + columns.get(target.substring(1)) + " IN (" + (targets.isEmpty() ? "NULL" : targetsString) + ")";
                    continue;
                } else {
		    // With no fixed end on the source side, the pattern falls through and is handled as an
		    // ordinary one-step arc.
		    log.error("Cannot process recursive property when source and target are null");
                }
            }


            if(subject.startsWith("?")) {
		// The subject of an ordinary pattern is the source of the arc row A1<n>.
		String columnDesc = "A1" + nbQuery + ".source_id";
                if(columns.keySet().contains(subject.substring(1))) {
                    if(queryWhere.length() != 0) queryWhere += " AND ";
                    queryWhere = queryWhere + columns.get(subject.substring(1)) +
                        "=" + columnDesc;
                } else {
                    columns.put(subject.substring(1), columnDesc);
                    if(resultVars.contains(subject.substring(1)))
                        queryColumns.put(subject.substring(1), 
                                         columnDesc + " AS " + subject.substring(1));
		}
            }

            if(property.startsWith("?")) {
		String columnDesc = "A1" + nbQuery + ".property_id";
                if(queryWhere.length() != 0) queryWhere += " AND ";
		// A variable property matches only named properties, those with concrete=1.
		queryJoin += " INNER JOIN resource as P" + nbQuery + " ON " + columnDesc + "=P" + nbQuery + ".id";
		queryWhere += " P" + nbQuery + ".concrete=1";
		if(columns.keySet().contains(property.substring(1))) {
                    queryWhere = queryWhere + " AND " + columns.get(property.substring(1)) + "=" + columnDesc;
		} else {
                    columns.put(property.substring(1), columnDesc);
                    if(resultVars.contains(property.substring(1)))
                        queryColumns.put(property.substring(1), columnDesc + " AS " + property.substring(1));
		}
            }

            if(target.startsWith("?")) {
                // The arc target may be a context switch. In that case the cs2c row A2<n> gives
                // its target, and a connector2entity row C1<n> may resolve that further. The
                // variable takes the most resolved id: C1 if present, else A2, else the raw arc
                // target.
                String columnDesc = "ifnull(C1" + nbQuery + ".target_id, ifnull(A2" + nbQuery + ".target_id, A1" + nbQuery + ".target_id))";
                if(columns.keySet().contains(target.substring(1))) {
                    if(queryWhere.length() != 0) queryWhere += " AND ";
                    queryWhere += columns.get(target.substring(1)) + "=" + columnDesc;
                } else {
                    columns.put(target.substring(1), columnDesc);
                    if(resultVars.contains(target.substring(1)))
                        queryColumns.put(target.substring(1), columnDesc + " AS " + target.substring(1));
                }

            }

            // Every ordinary pattern adds an arc table. Type, transitive and unresolved patterns
            // have already continued, so they add none.
            if(queryFrom.length() != 0) queryFrom += " JOIN ";
            queryFrom = queryFrom + " arc as A1" + nbQuery + " ";
            // These LEFT JOINs keep arcs that have no context switch or connector. For such arcs
            // the A2 and C1 columns are NULL and the ifnull chains fall back to A1<n>.target_id.
            queryJoin = queryJoin + " LEFT JOIN contextswitch AS CS" + nbQuery + " ON A1"+nbQuery+".target_id=CS" + nbQuery + ".id"+
                " LEFT JOIN cs2c as A2" + nbQuery + " ON CS" + nbQuery + ".id=A2" + nbQuery + ".source_id"+
                " LEFT JOIN connector2entity as C1" + nbQuery + " ON C1" + nbQuery + ".connector_id=" +
                "ifnull(A2" + nbQuery + ".target_id, A1" + nbQuery +".target_id) ";

            if(!property.startsWith("?")) {
                String propertiesString = "";
                // arcResources is set here, because a fixed property that did not resolve has
                // already ended this pattern.
                for(Iterator pit = arcResources.iterator(); pit.hasNext();) {
                    Resource rt =  (Resource)pit.next();
                    propertiesString += rt.getId();
                    if(pit.hasNext()) propertiesString += ",";
                }
                if(queryWhere.length() != 0) queryWhere += " AND ";
                queryWhere = queryWhere +
                    " A1" + nbQuery + ".property_id in (" + propertiesString + ") ";
            }
            if(!subject.startsWith("?")) {
                if(queryWhere.length() != 0) queryWhere += " AND ";
                // startResource is non-null here: either the fixed subject resolved, or the swap
                // above put the resolved target in its place.
                queryWhere = queryWhere + " A1" + nbQuery +".source_id=" + startResource.getId();
            }
            if(!target.startsWith("?")) {
                if(queryWhere.length() != 0) queryWhere += " AND ";
                // The fixed target is compared with the same resolution order as a variable
                // target: the connector entity first, then the cs2c target, then the arc target.
                queryWhere = queryWhere + "ifnull(ifnull(C1" + nbQuery + ".target_id, A2" + nbQuery + ".target_id), ifnull(C1" + nbQuery + ".target_id, A1" + nbQuery +".target_id))" + "=" + endResource.getId();
            }
        }
        String queryColumn = "";
        String queryColumnCount = "";
        // The tuple query selects the aliased columns so that getResults can read them by variable
        // name. The count query uses the bare expressions inside count(distinct ...).
        for(Iterator cit = resultVars.iterator(); cit.hasNext();) {
            String colName = (String)cit.next();
            queryColumn += queryColumns.get(colName);
	    queryColumnCount += columns.get(colName);
	    if(cit.hasNext()) {
                queryColumn += ", ";
		queryColumnCount += ", ";
	    }
        }
        // Both statements share the same FROM, JOIN and WHERE text, so the count matches the
        // number of distinct tuples the second one returns.
        sqlCountQuery = "SELECT count(distinct " + queryColumnCount + ") FROM " + queryFrom + queryJoin + " WHERE " + queryWhere;
        sqlTupleQuery = "SELECT distinct " + queryColumn + " FROM " + queryFrom + queryJoin + " WHERE " + queryWhere;
        log.info("query=" + sqlTupleQuery);

    }

    /**
     * Throws an AllontoException if the query fails.
     */
    public int getResultCount() throws AllontoException
    {
        // Uses the SQL built by the last prepareQuery call.
        int resultCount = 0;
        try
        {
            Session sess = HibernateUtil.currentSession();
            Connection con = sess.connection();
            Statement stmt = con.createStatement();
            try {
                ResultSet r = stmt.executeQuery(sqlCountQuery);
                // A count query always yields one row, so a single next() is enough before reading
                // column 1.
                r.next();
                resultCount = r.getInt(1);
            } finally {
                // Closing the statement in finally also closes its JDBC result set, even when
                // execution fails. Hibernate and SQL errors are both wrapped in AllontoException.
                stmt.close();
            }
        }
        catch (HibernateException he)
        {
            throw new AllontoException(he);
        } catch (SQLException se) {
            throw new AllontoException(se);
        }
        return resultCount;
    }

    public Set getResults() throws AllontoException
    {
        Set results = new HashSet();
        try
        {
            Session sess = HibernateUtil.currentSession();
            Connection con = sess.connection();
            Statement stmt = con.createStatement();
            try {
                ResultSet r = stmt.executeQuery(sqlTupleQuery);
                while(r.next()) {
                    // Each row becomes an array with one entity per result variable. Each entity
                    // is loaded by the integer id read from the column aliased with that
                    // variable's name, in resultVars order.
                    Entity[] tuple = new Entity[resultVars.size()];
                    for(int i = 0; i < resultVars.size(); i++) {
                        tuple[i] = (Entity)sess.load(Entity.class, new Integer(r.getInt((String)resultVars.get(i))));
                    }
                    // The set holds arrays, which compare by identity, so it does not merge rows;
                    // the DISTINCT in the SQL already removes duplicate tuples.
                    results.add(tuple);
                }
            } finally {
                stmt.close();
            }
        }
        catch (HibernateException he)
        {
            throw new AllontoException(he);
        } catch (SQLException se) {
            throw new AllontoException(se);
        }
        return results;
    }

}

/*
 * Translates a list of subject, property, target and context patterns into SQL over the Allonto
 * tables, where a part beginning with "?" is a variable, and runs that SQL through the JDBC
 * connection of the current Hibernate session. Patterns come from addQuery or from an RDQL string,
 * and result variables come from setResultVars or the same RDQL string. prepareQuery must then
 * run, since it writes the SQL strings that getResultCount, getResults and getResultsAcc execute.
 * It picks one of two builders by Resource.FULL_COMPATIBILITY. Both walk the patterns in order,
 * resolve constant parts to stored resources, and record in the columns field the SQL column where
 * each variable first appears, so later occurrences become join or WHERE equalities. Some patterns
 * with a known start are expanded in Java through getTargets into explicit id lists instead of
 * being joined.
 */
package fr.unice.bioinfo.util;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdql.Query;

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

/**
 * Performs queries on the Allonto datastore
 */


public class OwlQuery {
    private static Log log = LogFactory.getLog(OwlQuery.class);

    /**
     * Static, so every instance shares it; the second constructor replaces it for all instances,
     * not only the one being built.
     */
    private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

    /**
     * Each entry is a String[4] of subject, property, target and context, and context may be null.
     * The builders treat a part starting with "?" as a variable and a target starting with a
     * double quote as a literal.
     */
    private List queries = new Vector();
    /**
     * Maps a variable name, without its "?", to the SQL column expression that first bound it, for
     * example "A11.source_id". The prepare methods add to it but never clear it, and every later
     * pattern naming the same variable is tied to that column by an equality.
     */
    private Map columns = new HashMap();

    /**
     * Variable names without "?", in output order: name i becomes the SQL alias col(i+1) and slot
     * i of each tuple returned by getResults and getResultsAcc.
     */
    private List resultVars;
    /**
     * Filled only by the full-compatibility builder; a name here makes the accession query read
     * that column's text from stringvalue instead of resource.acc.
     */
    private Set litteralNode = new HashSet();

    /**
     * Written by the prepare methods and read by the result methods; the optimized builder writes
     * only the count and tuple strings.
     */
    private String sqlCountQuery;
    private String sqlTupleQuery;
    private String sqlAccQuery;

    /**
     * Starts with no result variables; without setResultVars or setRDQLQuery the SELECT lists
     * built later are empty.
     */
    public OwlQuery() {
        resultVars = new Vector();
    }

    public OwlQuery(ResourceFactory resourceFactory) {
        this();
        OwlQuery.resourceFactory = resourceFactory;
    }


    /**
     * A null context means the builders add no condition on the context column for this pattern.
     */
    public void addQuery(String subject,String property,String target) {
        String[] query = new String[] {subject, property, target, null};
        queries.add(query);
    }

    /**
     * Context may be a "?" variable, bound to the property_id of the second arc table, or the name
     * of a stored context that the builder looks up.
     */
    public void addQuery(String subject,String property,String target,String context) {
        String[] query = new String[] {subject, property, target, context};
        queries.add(query);
    }

    /**
     * The array is stored as given, not copied. Any length other than 4 logs a fatal message and
     * ends the process with System.exit(1).
     */
    public void addQuery(String[] query) {
        if (query.length != 4) {
            log.fatal("A query mut be composed exactly of four parts");
            System.exit(1);
        }

        queries.add(query);
    }

    private void addQuad(String[] query) {
        String[] sameAsQuery = new String[] {query[0], "http://www.w3.org/2002/07/owl#sameAs", "?res" + System.currentTimeMillis(),null};
        query[0] = sameAsQuery[2];
        queries.add(sameAsQuery);
        queries.add(query);
    }

    /**
     * Parses RDQL with Jena and adds each triple pattern in order through the three-part addQuery,
     * so no context is set. Each part is the node's toString, and the builders rely on variables
     * and quoted literals printing with the "?" and double-quote prefixes they test for.
     */
    public void setRDQLQuery(String query) {
        Query q = new Query(query);
        List triples = q.getTriplePatterns();
        Iterator it = triples.iterator();
        while (it.hasNext()) {
            Triple triple = (Triple) it.next();
            Node subject = triple.getSubject();
            Node object = triple.getObject();
            Node predicate = triple.getPredicate();

            addQuery(subject.toString(), predicate.toString(), object.toString());
        }

        // Patterns are appended to any added before, while result variables are replaced.
        setResultVars(q.getResultVars());
    }

    /**
     * Copies the list, so later changes to the caller's list do not affect this query.
     */
    public void setResultVars(List vars) {
        resultVars = new Vector(vars);
    }

    /**
     * Must run after all patterns and result variables are set and before any result method. Each
     * call rebuilds the SQL strings from the whole pattern list.
     */
    public void prepareQuery() throws AllontoException {
        if (Resource.FULL_COMPATIBILITY) {
            prepareQuery_full_compatibility();
        } else {
            prepareQuery_optimized();
        }
    }

    /**
     * Builds the count, tuple and accession SQL queries for the full-compatibility schema
     */
    public void prepareQuery_full_compatibility() throws AllontoException {
        // nbQuery numbers patterns from 1 and suffixes every table alias, so pattern 3 uses the
        // aliases A13, CS3, A23, C13, P3, RT3 and R3.
        int nbQuery = 0;

        Map queryColumns = new HashMap();

        String queryFrom = "";
        String queryJoin = "";
        String queryWhere = "";
        boolean allFound = true;

        // Patterns are handled in insertion order, and a variable's first occurrence decides which
        // column the later ones are compared with.
        Iterator it = queries.iterator();
        while (it.hasNext()) {
            nbQuery++;
            String[] query = (String[]) it.next();
            String subject = query[0];
            String property = query[1];
            String target = query[2];
            String context = query[3];

            // A type pattern is detected by comparing the property text with the type property's
            // accession. It needs a variable subject and uses the resourcetype table instead of
            // the arc tables.
            if (property.equals(resourceFactory.getTypeProperty().getAcc())) {
                if (!subject.startsWith("?")) {
                    log.fatal("A variable must be specifid in the subject of a 'type' query");
                    throw new AllontoException("A variable must be specifid in the subject of a 'type' query");
                }
                Resource type = resourceFactory.getResource(target, false);
                if (type == null) {
                    // An unknown type matches nothing: the loop ends and the query has no row.
                    allFound = false;
                    break;
                }
                // Collects the type's targets along the superclass property, searched
                // transitively.
                Set types = type.getTargets(resourceFactory.getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);

                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }

                // With no targets found, a type with id 5 gives "RTn.resourcetype_id = 5".
                // Otherwise the type is added to the set, and if the set also reaches ids 2 and 3
                // the condition is "in (5,2,3)" in the set's iteration order.
                if (types == null) {
                    queryWhere += " RT" + nbQuery + ".resourcetype_id = " + type.getId() + " ";
                } else {
                    types.add(type);

                    String typesString = "";
                    Iterator tit = types.iterator();
                    while (tit.hasNext()) {
                        typesString += ((Resource) tit.next()).getId();
                        if (tit.hasNext()) {
                            typesString += ",";
                        }
                    }

                    queryWhere += " RT" + nbQuery + ".resourcetype_id in (" + typesString + ") ";
                }

                String columnDesc = "RT" + nbQuery + ".resource_id";

                // A subject that is already bound ties this resourcetype row to its earlier
                // column: by an INNER JOIN when FROM has tables, or by a WHERE equality otherwise.
                if (columns.keySet().contains(subject.substring(1))) {
					if (queryFrom.length() != 0) {
						queryJoin += " INNER JOIN resourcetype as RT" + nbQuery + " ON ";
						queryJoin += columns.get(subject.substring(1)) + "=" + columnDesc;
					} else {
						queryWhere += columns.get(subject.substring(1)) + "=" + columnDesc;
					}
                } else {
					// An unbound subject adds resourcetype to FROM, joined with " JOIN " and no
					// ON, and binds the variable to its resource_id.
					if (queryFrom.length() != 0) {
						queryFrom += " JOIN ";
					}

                    queryFrom += " resourcetype as RT" + nbQuery + " ";

                    columns.put(subject.substring(1), columnDesc);
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc);
					}
				}
                continue;
            }

            Resource prop = null;
            Resource start = null;
            Entity end = null;
            Resource contextR = null;


            Set properties = null;

            // Constant parts are resolved to resources up front. A name that cannot be found matches
            // nothing: the loop ends and the query has no row.
            if (!property.startsWith("?")) {
                prop = resourceFactory.getResource(property, false);
                if (prop == null) {
                    log.error("Property " + property + " not found");
                    allFound = false;
                    break;
                }
            }

            if (!subject.startsWith("?")) {
                start = resourceFactory.getResource(subject, false);
                if (start == null) {
                    log.error("Resource " + subject + " not found");
                    allFound = false;
                    break;
                }
            }

            if (!target.startsWith("?")) {
                if (target.startsWith("\"")) {
                    // The surrounding double quotes are stripped and the text is resolved through
                    // getStringValue instead of getResource.
                    end = resourceFactory.getStringValue(target.substring(1, target.length() - 1));
                } else {
                    end = resourceFactory.getResource(target, false);
                }
                if (end == null) {
                    log.error("Resource " + target + " not found");
                    allFound = false;
                    break;
                }
            }

            if (context != null && !context.startsWith("?")) {
                // Contexts resolve through getContext here, while the optimized builder uses
                // getResource.
                contextR = resourceFactory.getContext(context, false);
                if (contextR == null) {
                    log.error("Resource " + context + " not found");
                    allFound = false;
                    break;
                }
            }

            // Only the target is known: search from it along the inverse property, if any
            if (start == null && end != null && end instanceof Resource && prop != null && prop.hasInverse()) {
                start = (Resource) end;
                end = null;
                String temp = target; target = subject; subject = temp;
                prop = prop.getInverse();
            }

            // Builds the set of the known property plus its subproperties, which feeds the
            // property IN lists and the getTargets search below.
            if (prop != null) {
                if (!prop.hasInverse()) {
                    // A property without an inverse marks the target's name, minus its first
                    // character, so the accession query reads that column from stringvalue.
                    litteralNode.add(target.substring(1));
                }
                properties = prop.getSubProperties();
                if (properties == null) {
                    properties = new HashSet();
                }
                properties.add(prop);
            }

            // A known property from a constant start, with no constant target and no context, is
            // answered in Java. start.getTargets gives the reachable entities, transitively when
            // the property is transitive, and the pattern adds no arc joins. After the inverse
            // swap above, this also covers a variable subject with a constant target.
            if (prop != null && start != null && end == null && context == null) {
                if (start == null && end == null) {
                    log.error("Cannot process recursive property when source and target are null");
                } else if (context != null && context.startsWith("?")) {
                    log.error("Cannot process recursive property with context");
                } else {
                    Set targets = null;
                    if (prop.isTransitive()) {
                        targets = start.getTargets(properties, Resource.TRANSITIVE_SEARCH);
                    } else {
                        targets = start.getTargets(properties);
                    }

                    // The target variable is bound to an entity row; when it is already bound, its
                    // earlier column receives the restriction instead.
                    String columnDesc = "R" + nbQuery + ".id";

                    if (!columns.keySet().contains(target.substring(1))) {
						if (queryFrom.length() != 0) {
							queryFrom += " JOIN ";
						}

                        queryFrom +=  " entity AS R" + nbQuery;

                        columns.put(target.substring(1), columnDesc);
						if (resultVars.contains(target.substring(1))) {
							queryColumns.put(target.substring(1), columnDesc);
						}
					}

                    if (queryWhere.length() != 0) {
                        queryWhere += " AND ";
                    }

                    // No target is written as FALSE, a single target as "=" and several as an
                    // IN list such as "(4,7,11)".
                    if (targets == null) {
                        queryWhere += " FALSE";
                    } else if (targets.size() == 1) {
                        queryWhere += " " + columns.get(target.substring(1)) + " = " + ((Entity) targets.iterator().next()).getId() + " ";
                    } else {
                        String targetsString = "";
                        Iterator tit = targets.iterator();
                        while (tit.hasNext()) {
                            targetsString += ((Entity) tit.next()).getId();
                            if (tit.hasNext()) {
                                targetsString += ",";
                            }
                        }

                        queryWhere += " " + columns.get(target.substring(1)) + " IN (" + targetsString + ")";
                    }
                    continue;
                }
            }

            // This flag is per triple. When FROM already holds a table, the arc and its connector
            // path are joined first, so every condition on an already bound variable is appended
            // to the last ON with AND and may name any of them.
            boolean innerJoinSpecified = queryFrom.length() != 0;

            // Example for a first pattern [?x, p, ?y] with p known. FROM stays empty until " arc
            // as A11 " is added below. The joins are contextswitch CS1 on A11.target_id, cs2c A21
            // on CS1.id, and connector2entity C11 on A21.target_id, so only arcs leading through a
            // context switch and cs2c to a connector match.
            queryJoin += (innerJoinSpecified ? " INNER JOIN arc as A1" + nbQuery : "") + " INNER JOIN contextswitch AS CS" + nbQuery + " ON A1" + nbQuery + ".target_id=CS" + nbQuery + ".id" +
						 " INNER JOIN cs2c as A2" + nbQuery + " ON CS" + nbQuery + ".id=A2" + nbQuery + ".source_id" +
						 " INNER JOIN connector2entity as C1" + nbQuery + " ON C1" + nbQuery + ".connector_id=" + "A2" + nbQuery + ".target_id";

            if (subject.startsWith("?")) {
                // The subject binds to the arc's source. A bound subject becomes
                // "earlierColumn=A1n.source_id", appended with AND to the last ON here, because
                // innerJoinSpecified is already true whenever FROM has tables.
                String columnDesc = "A1" + nbQuery + ".source_id";
                if (columns.keySet().contains(subject.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(subject.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(subject.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(subject.substring(1), columnDesc);
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc);
					}
				}
            }

            if (property.startsWith("?")) {
                String columnDesc = "A1" + nbQuery + ".property_id";

                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }

                // A variable property joins the resource table on property_id and keeps only rows
                // with concrete=1.
                queryJoin += " INNER JOIN resource as P" + nbQuery + " ON " + columnDesc + "=P" + nbQuery + ".id";
                queryWhere += " P" + nbQuery + ".concrete=1";

                if (columns.keySet().contains(property.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(property.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(property.substring(1)) + "=" + columnDesc;
					}
				} else {
                    columns.put(property.substring(1), columnDesc);
					if (resultVars.contains(property.substring(1))) {
						queryColumns.put(property.substring(1), columnDesc);
					}
				}
            }

            if (target.startsWith("?")) {
                String columnDesc = "ifnull(C1" + nbQuery + ".target_id, ifnull(A2" + nbQuery + ".target_id, A1" + nbQuery + ".target_id))";
                // A target variable binds to the entity reached through the connector,
                // C1n.target_id.
                columnDesc = "C1" + nbQuery + ".target_id";
                if (columns.keySet().contains(target.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(target.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(target.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(target.substring(1), columnDesc);
					if (resultVars.contains(target.substring(1))) {
						queryColumns.put(target.substring(1), columnDesc);
					}
                }
            }

            if (context != null && context.startsWith("?")) {
                // A context variable binds to A2n.property_id, the property of the cs2c row that
                // follows the context switch.
                String columnDesc = "A2" + nbQuery + ".property_id";
                if (columns.keySet().contains(context.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(context.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(context.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(context.substring(1), columnDesc);
					if (resultVars.contains(context.substring(1))) {
						queryColumns.put(context.substring(1), columnDesc);
					}
                }
            }

            // The first arc pattern puts its arc table in FROM; the joins built above already name
            // A1n and follow it in the SQL.
            if (queryFrom.length() == 0) {
				queryFrom += " arc as A1" + nbQuery + " ";
            }

            if (!property.startsWith("?")) {
                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }


                // Example: a property with id 12 and no subproperties gives "A1n.property_id =12".
                // With subproperties 14 and 15 it gives "in (12,14,15)" in set order.
                if (properties.size() == 1) {
                    queryWhere += " A1" + nbQuery + ".property_id =" + ((Resource) properties.iterator().next()).getId() + " ";
                } else {
                    String propertiesString = "";
                    Iterator pit = properties.iterator();
                    while (pit.hasNext()) {
                        propertiesString += ((Resource) pit.next()).getId();
                        if (pit.hasNext()) {
                            propertiesString += ",";
                        }
                    }
                    queryWhere += " A1" + nbQuery + ".property_id in (" + propertiesString + ") ";
                }
            }

            if (!subject.startsWith("?")) {
				if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}
                queryWhere +=  " A1" + nbQuery + ".source_id=" + start.getId();
            }

            if (!target.startsWith("?")) {
				if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}
				// A constant target, a literal included, is matched against the connector's
				// entity, C1n.target_id.
				queryWhere += "C1" + nbQuery + ".target_id=" + end.getId();
            }

            if (context != null && !context.startsWith("?")) {
                String columnDesc = "A2" + nbQuery + ".property_id";
                if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}

                // The context returned by getTrueProperty also accepts rows whose A2n.property_id
                // is NULL, while any other context needs an exact match. The test is by identity,
                // so it applies only when the factory returns that same object.
                if (contextR == resourceFactory.getTrueProperty()) {
                    queryWhere += "(" + columnDesc + "=" + contextR.getId() + " OR " + columnDesc + " IS NULL)";
                } else {
                    queryWhere += columnDesc + "=" + contextR.getId();
                }
            }
        }

        // A constant that is not in the store: the queries give no row.
        if (!allFound) {
            // "SELECT 0" gives one row holding 0, so getResultCount reports 0, while the tuple and
            // accession queries give no rows.
            sqlCountQuery = "SELECT 0";
            sqlTupleQuery = "SELECT 0 FROM DUAL WHERE FALSE";
            sqlAccQuery = sqlTupleQuery;
            return;
        }

        String queryColumn = "";
        String queryColumnAcc = "";
        String queryColumnCount = "";

        String queryJoinAcc = "";

        // Each result variable adds one output column in order. Its column comes from
        // queryColumns, which records a binding only for names in resultVars.
        Iterator cit = resultVars.iterator();
		int ctr = 0;
		int colIndex = 0;
        while (cit.hasNext()) {
			String colName = (String) cit.next();
            String qc = (String) queryColumns.get(colName);
			// Aliases run col1, col2 and so on, and the tuple and accession queries share them, so
			// both return the same column order.
			String colAlias = "col" + (++colIndex);
			log.error("col=" + colName + ", qc=" + queryColumns.toString());
			queryColumn +=  qc + " AS " + colAlias;

            // Id columns from resourcetype, entity, arc or connector tables get one extra join per
            // result column, numbered RES1, RES2 and so on. That join turns the id into readable text.
            if (qc.startsWith("R") || qc.startsWith("A") || qc.startsWith("C")) {
                // Variables marked as literal read stringvalue.value. All others read
                // resource.acc, or stringvalue.value when the id is a literal's.
                if (litteralNode.contains(colName)) {
                    queryColumnAcc += "RES" + (++ctr) + ".value AS " + colAlias;
                    queryJoinAcc += " INNER JOIN stringvalue AS RES" + ctr + " ON " + qc +"=RES" + ctr + ".id ";
                } else {
                    // Example: the second such column bound to C11.target_id gives
                    // "ifnull(RES2.acc, SV2.value) AS col2". The LEFT JOINs keep the row when the
                    // id is in neither table, with NULL text.
                    queryColumnAcc += "ifnull(RES" + (++ctr) + ".acc, SV" + ctr + ".value) AS " + colAlias;
                    queryJoinAcc += " LEFT JOIN resource AS RES" + ctr + " ON " + qc +"=RES" + ctr + ".id LEFT JOIN stringvalue AS SV" + ctr + " ON " + qc + "=SV" + ctr + ".id ";
                }
            } else {
                // Other columns would be resource alias columns such as "X3.id". Dropping the last
                // two characters and adding "acc" turns "X3.id" into "X3.acc", so no extra join is
                // needed. The R aliases name entity rows, a literal's too, so they take the join above.
                queryColumnAcc +=  qc.substring(0,qc.length()-2) + "acc AS " + colAlias;
            }

			// The count expression reads each variable's binding from columns.
			queryColumnCount +=  columns.get(colName);

			if (cit.hasNext()) {
				queryColumn += ", ";
                queryColumnAcc += ", ";
				queryColumnCount += ", ";
			}
		}

        // The three statements share FROM, the joins and WHERE, so they agree on which bindings
        // match; the accession query adds only its RESn and SVn joins. DISTINCT in the SELECTs and
        // count(distinct ...) over the same columns collapse repeated bindings.
        sqlCountQuery = "SELECT count(distinct " + queryColumnCount + ") FROM " + queryFrom + queryJoin + " WHERE " +  queryWhere;
        sqlTupleQuery = "SELECT distinct " + queryColumn + " FROM " + queryFrom + queryJoin + " WHERE " +  queryWhere;
        sqlAccQuery = "SELECT distinct " + queryColumnAcc + " FROM " + queryFrom + queryJoin + queryJoinAcc + " WHERE " +  queryWhere;
		log.error("queryT=" + sqlTupleQuery);
		log.error("queryA=" + sqlAccQuery);

    }

    /**
     * Builds the count and tuple SQL queries for the optimized schema
     */
    public void prepareQuery_optimized() throws AllontoException {
        // Uses the same alias numbering as the full builder. The differences: a
        // transitive-property shortcut replaces the recursive one, contexts resolve through
        // getResource, and the connector path is LEFT JOINed so arcs without a context switch or
        // connector still match.
        int nbQuery = 0;

        Map queryColumns = new HashMap();

        String queryFrom = "";
        String queryJoin = "";
        String queryWhere = "";
        boolean allFound = true;

        Iterator it = queries.iterator();
        while (it.hasNext()) {
            nbQuery++;
            String[] query = (String[]) it.next();
            String subject = query[0];
            String property = query[1];
            String target = query[2];
            String context = query[3];

            // Unlike the full builder, an empty superclass result still gives an IN list holding
            // just the type, and the type condition is appended after the subject binding.
            if (property.equals(resourceFactory.getTypeProperty().getAcc())) {
                if (!subject.startsWith("?")) {
                    log.fatal("A variable must be specifid in the subject of a 'type' query");
                    throw new AllontoException("A variable must be specifid in the subject of a 'type' query");
                }
                Resource type = resourceFactory.getResource(target, false);
                if (type == null) {
                    allFound = false;
                    break;
                }
                Set types = type.getTargets(resourceFactory.getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);

                if (types == null) {
                    types = new HashSet();
                }

                types.add(type);

                String typesString = "";
                Iterator tit = types.iterator();
                while (tit.hasNext()) {
                    typesString += ((Resource) tit.next()).getId();
                    if (tit.hasNext()) {
                        typesString += ",";
                    }
                }

                String columnDesc = "RT" + nbQuery + ".resource_id";

                if (columns.keySet().contains(subject.substring(1))) {
					if (queryFrom.length() != 0) {
						queryJoin += " INNER JOIN resourcetype as RT" + nbQuery + " ON ";
						queryJoin += columns.get(subject.substring(1)) + "=" + columnDesc;
					} else {
						queryWhere += columns.get(subject.substring(1)) + "=" + columnDesc;
					}
                } else {
					// Extra tables in FROM are separated by commas here, with no ON clause of
					// their own.
					if (queryFrom.length() != 0) {
						queryFrom += ", ";
					}

                    queryFrom += " resourcetype as RT" + nbQuery + " ";

                    columns.put(subject.substring(1), columnDesc);
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc);
					}
				}

                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }

                queryWhere += " RT" + nbQuery + ".resourcetype_id in (" + typesString + ") ";

                continue;
            }

            Resource prop = null;
            Resource start = null;
            Entity end = null;
            Resource contextR = null;


            Set properties = null;

            if (!property.startsWith("?")) {
                prop = resourceFactory.getResource(property, false);
                if (prop == null) {
                    log.error("Property " + property + " not found");
                    allFound = false;
                    break;
                }
            }

            if (!subject.startsWith("?")) {
                start = resourceFactory.getResource(subject, false);
                if (start == null) {
                    log.error("Resource " + subject + " not found");
                    allFound = false;
                    break;
                }
            }

            if (!target.startsWith("?")) {
                if (target.startsWith("\"")) {
                    end = resourceFactory.getStringValue(target.substring(1, target.length() - 1));
                } else {
                    end = resourceFactory.getResource(target, false);
                }
                if (end == null) {
                    log.error("Resource " + target + " not found");
                    allFound = false;
                    break;
                }
            }

            if (context != null && !context.startsWith("?")) {
                contextR = resourceFactory.getResource(context, false);
                if (contextR == null) {
                    log.error("Resource " + context + " not found");
                    allFound = false;
                    break;
                }
            }

            // Only the target is known: search from it along the inverse property, if any
            if (start == null && end != null && end instanceof Resource && prop != null && prop.hasInverse()) {
                start = (Resource) end;
                end = null;
                String temp = target; target = subject; subject = temp;
                prop = prop.getInverse();
            }

            // litteralNode is not used by this builder, which builds no accession query.
            if (prop != null) {
                properties = prop.getSubProperties();
                if (properties == null) {
                    properties = new HashSet();
                }
                properties.add(prop);
            }

            // Transitive properties cannot be followed in one SQL join. The reachable ids are
            // computed from start, and the target column is restricted to them, for example "R2.id
            // IN (4,7)"; a constant target's own id must be among them.
            if (prop != null && prop.isTransitive()) {
                // These two cases are only logged; with no continue, the pattern then falls
                // through to the ordinary arc joins below.
                if (start == null) {
                    log.error("Cannot process recursive property when source is null");
                } else if (context != null && context.startsWith("?")) {
                    log.error("Cannot process recursive property with context");
                } else {
                    // Finds the resources reachable from start over the property and its
                    // subproperties, always searched transitively. No result becomes an empty set,
                    // written "IN (NULL)", which in SQL matches no row.
                    Set targets = start.getTargets(properties, Resource.TRANSITIVE_SEARCH);
                    if (targets == null) {
                        targets = new HashSet();
                    }

                    String targetsString = "";
                    Iterator tit = targets.iterator();
                    while (tit.hasNext()) {
                        targetsString += ((Resource) tit.next()).getId();
                        if (tit.hasNext()) {
                            targetsString += ",";
                        }
                    }

                    // Only a variable target that is not yet bound gets a resource table and a
                    // binding. A bound one restricts its earlier column, and a constant target
                    // tests its own id.
                    if (end == null && !columns.keySet().contains(target.substring(1))) {
                        String columnDesc = "R" + nbQuery + ".id";

						if (queryFrom.length() != 0) {
							queryFrom += ", ";
						}

                        queryFrom +=  " resource AS R" + nbQuery;

                        columns.put(target.substring(1), columnDesc);
						if (resultVars.contains(target.substring(1))) {
							queryColumns.put(target.substring(1), columnDesc);
						}
					}

                    if (queryWhere.length() != 0) {
                        queryWhere += " AND ";
                    }

                    queryWhere += " " + (end == null ? columns.get(target.substring(1)) : String.valueOf(end.getId())) + " IN (" + (targets.isEmpty() ? "NULL" : targetsString) + ")";

                    continue;
                }
            }

            // Starts false for every pattern. The first bound variable opens " INNER JOIN arc as
            // A1n ON cond" and each later one adds " AND cond". For example, patterns [?x p ?y]
            // then [?x q ?z] give " INNER JOIN arc as A12 ON A11.source_id=A12.source_id".
            boolean innerJoinSpecified = false;

            if (subject.startsWith("?")) {
                String columnDesc = "A1" + nbQuery + ".source_id";
                if (columns.keySet().contains(subject.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(subject.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(subject.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(subject.substring(1), columnDesc);
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc);
					}
				}
            }

            if (property.startsWith("?")) {
                String columnDesc = "A1" + nbQuery + ".property_id";

                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }

                // A variable property joins the property table and keeps rows with named=1.
                queryJoin += " INNER JOIN property as P" + nbQuery + " ON " + columnDesc + "=P" + nbQuery + ".id";
                queryWhere += " P" + nbQuery + ".named=1";

                if (columns.keySet().contains(property.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(property.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(property.substring(1)) + "=" + columnDesc;
					}
				} else {
                    columns.put(property.substring(1), columnDesc);
					if (resultVars.contains(property.substring(1))) {
						queryColumns.put(property.substring(1), columnDesc);
					}
				}
            }

            if (target.startsWith("?")) {
                // Prefers the connector's entity, then the second arc's target, then the first
                // arc's target. Example: a plain arc to id 9, where 9 is neither a context switch
                // nor a connector, leaves CS, A2 and C1 NULL, so the value is 9.
                String columnDesc = "ifnull(C1" + nbQuery + ".target_id, ifnull(A2" + nbQuery + ".target_id, A1" + nbQuery + ".target_id))";
                if (columns.keySet().contains(target.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(target.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(target.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(target.substring(1), columnDesc);
					if (resultVars.contains(target.substring(1))) {
						queryColumns.put(target.substring(1), columnDesc);
					}
                }
            }

            if (context != null && context.startsWith("?")) {
                String columnDesc = "A2" + nbQuery + ".property_id";
                if (columns.keySet().contains(context.substring(1))) {
					if (queryFrom.length() != 0) {
						if (!innerJoinSpecified) {
							queryJoin += " INNER JOIN arc as A1" + nbQuery  + " ON ";
							innerJoinSpecified = true;
						} else {
							queryJoin += " AND ";
						}
						queryJoin += columns.get(context.substring(1)) + "=" + columnDesc;
					} else {
						if (queryWhere.length() != 0) {
							queryWhere += " AND ";
						}
						queryWhere += columns.get(context.substring(1)) + "=" + columnDesc;
					}
                } else {
                    columns.put(context.substring(1), columnDesc);
					if (resultVars.contains(context.substring(1))) {
						queryColumns.put(context.substring(1), columnDesc);
					}
                }
            }

            // An arc that no condition joined yet joins here, before its LEFT JOINs name it.
            if (queryFrom.length() == 0) {
				queryFrom += " arc as A1" + nbQuery + " ";
            } else if (!innerJoinSpecified) {
                queryJoin += " INNER JOIN arc as A1" + nbQuery;
            }

            // The LEFT JOINs keep the arc row when its target is no context switch or leads to no
            // connector. The connector lookup uses A2n.target_id when a switch was found and
            // A1n.target_id otherwise.
            queryJoin += " LEFT JOIN contextswitch AS CS" + nbQuery + " ON A1" + nbQuery + ".target_id=CS" + nbQuery + ".id" +
						 " LEFT JOIN arc as A2" + nbQuery + " ON CS" + nbQuery + ".id=A2" + nbQuery + ".source_id" +
						 " LEFT JOIN connector2entity as C1" + nbQuery + " ON C1" + nbQuery + ".connector_id=" + "ifnull(A2" + nbQuery + ".target_id, A1" + nbQuery + ".target_id) ";

            if (!property.startsWith("?")) {
                String propertiesString = "";
                Iterator pit = properties.iterator();
                while (pit.hasNext()) {
                    propertiesString += ((Resource) pit.next()).getId();
                    if (pit.hasNext()) {
                        propertiesString += ",";
                    }
                }

                if (queryWhere.length() != 0) {
                    queryWhere += " AND ";
                }

                // The property and its subproperties always form an IN list here, even for one id,
                // for example "A12.property_id in (12)".
                queryWhere += " A1" + nbQuery + ".property_id in (" + propertiesString + ") ";
            }

            if (!subject.startsWith("?")) {
				if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}
                queryWhere +=  " A1" + nbQuery + ".source_id=" + start.getId();
            }

            if (!target.startsWith("?")) {
				if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}
				// Has the same priority as the target column above, written as nested ifnull. With
				// C1n and A2n NULL it reduces to A1n.target_id, so a direct arc to the constant
				// matches.
				queryWhere += "ifnull(ifnull(C1" + nbQuery + ".target_id, A2" + nbQuery + ".target_id), ifnull(C1" + nbQuery + ".target_id, A1" + nbQuery + ".target_id))" + "=" + end.getId();
            }

            if (context != null && !context.startsWith("?")) {
                String columnDesc = "A2" + nbQuery + ".property_id";
                if (queryWhere.length() != 0) {
					queryWhere += " AND ";
				}

                // Here the NULL accepted for the true-property context comes from an arc whose
                // target is no context switch, since A2n is LEFT JOINed.
                if (contextR == resourceFactory.getTrueProperty()) {
                    queryWhere += "(" + columnDesc + "=" + contextR.getId() + " OR " + columnDesc + " IS NULL)";
                } else {
                    queryWhere += columnDesc + "=" + contextR.getId();
                }
            }
        }

        // A constant that is not in the store: the queries give no row.
        if (!allFound) {
            // Only the count and tuple strings are replaced; sqlAccQuery keeps whatever it held.
            sqlCountQuery = "SELECT 0";
            sqlTupleQuery = "SELECT 0 FROM DUAL WHERE FALSE";
            return;
        }

        String queryColumn = "";
        String queryColumnCount = "";

        Iterator cit = resultVars.iterator();
		int colIndex = 0;
        while (cit.hasNext()) {
			String colName = (String) cit.next();
            // There are no accession columns in this builder: the tuple query returns the ids that
            // getResults loads.
            queryColumn += queryColumns.get(colName) + " AS col" + (++colIndex);
			queryColumnCount +=  columns.get(colName);

			if (cit.hasNext()) {
				queryColumn += ", ";
				queryColumnCount += ", ";
			}
		}

        sqlCountQuery = "SELECT count(distinct " + queryColumnCount + ") FROM " + queryFrom + queryJoin + " WHERE " +  queryWhere;
        sqlTupleQuery = "SELECT distinct " + queryColumn + " FROM " + queryFrom + queryJoin + " WHERE " +  queryWhere;

    }

    /**
     * Runs sqlCountQuery and returns the first column of its first row. A HibernateException or
     * SQLException is printed and 0 is returned.
     */
    public int getResultCount() {
        int resultCount = 0;

        try {
            Session sess = HibernateUtil.currentSession();
            Connection con = sess.connection();
            Statement stmt = con.createStatement();

            // Uses the raw JDBC connection of the Hibernate session obtained from HibernateUtil.
            ResultSet r = stmt.executeQuery(sqlCountQuery);
            r.next();

            resultCount = r.getInt(1);
        } catch (HibernateException he) {
            he.printStackTrace();
        } catch (SQLException se) {
            se.printStackTrace();
        }

        return resultCount;
    }

    /**
     * Runs sqlTupleQuery and turns each row into an Entity array indexed like resultVars. On a
     * HibernateException or SQLException the stack trace is printed and the tuples gathered so far
     * are returned.
     */
    public Set getResults() {
        Set results = new HashSet();

        try {
            Session sess = HibernateUtil.currentSession();
            Connection con = sess.connection();

            Statement stmt = con.createStatement();

            ResultSet r = stmt.executeQuery(sqlTupleQuery);

            long tm = System.currentTimeMillis();
            while (r.next()) {
                Entity[] tuple = new Entity[resultVars.size()];
                boolean keepResult = true;
                for (int i = 0; i < resultVars.size(); i++) {
                    // getInt returns 0 for SQL NULL, so a NULL column, such as one left by the
                    // LEFT JOINs or ifnull chains, becomes a null slot; a real id of 0 would too.
                    int val = r.getInt(i + 1);
                    if (val == 0) {
                        tuple[i] = null;
                    } else {
                        // Loads each nonzero id through the session as an Entity.
                        tuple[i] = (Entity) sess.load(Entity.class, new Integer(val));
                        // Tuples containing a non-concrete resource are dropped
                        if (tuple[i] instanceof Resource && !((Resource) tuple[i]).isConcrete()) {
                            keepResult = false;
                            break;
                        }
                    }
                }


                if (keepResult) {
                    // The set holds arrays, which use identity equality, so equal tuples are not
                    // merged here; the DISTINCT in the SQL is what removes duplicates.
                    results.add(tuple);
                }
            }
            tm = System.currentTimeMillis() - tm;
        } catch (HibernateException he) {
            he.printStackTrace();
        } catch (SQLException se) {
            se.printStackTrace();
        }

        return results;
    }

    /**
     * Runs sqlAccQuery and returns one String array per row, with slot i holding column col(i+1)
     * as text. Only the full-compatibility builder writes sqlAccQuery. On an exception the stack
     * trace is printed and the rows read so far are returned.
     */
    public Set getResultsAcc() {
        Set results = new HashSet();

        try {
            Session sess = HibernateUtil.currentSession();
            Connection con = sess.connection();
            Statement stmt = con.createStatement();
            ResultSet r = stmt.executeQuery(sqlAccQuery);
            long tm = System.currentTimeMillis();
            while (r.next()) {
                String[] tuple = new String[resultVars.size()];
                boolean keepResult = true;
                for (int i = 0; i < resultVars.size(); i++) {
                    // The text is null where the LEFT JOINs found neither an accession nor a
                    // string value for the id.
                    tuple[i] = r.getString(i + 1);
                }

                if (keepResult) {
                    results.add(tuple);
                }
            }
            tm = System.currentTimeMillis() - tm;
        } catch (HibernateException he) {
            he.printStackTrace();
        } catch (SQLException se) {
            se.printStackTrace();
        }

        return results;
    }
}

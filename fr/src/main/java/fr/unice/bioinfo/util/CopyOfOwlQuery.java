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

/**
 * Turns triple patterns (property, subject, target) into one SQL count query and one SQL tuple
 * query. Names starting with "?" are variables. prepareQuery() must run before getResultCount() or
 * getResults().
 */
public class CopyOfOwlQuery {
	private static Log log = LogFactory.getLog(CopyOfOwlQuery.class);
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	
	private List queries;
	private Map tablesMap;
	private Map columns;
	private int nbTables;
	private List resultVars;
	
	private String sqlCountQuery;
	private String sqlTupleQuery;
	
	public CopyOfOwlQuery() {
		queries = new Vector();
		tablesMap = new HashMap();
		columns = new HashMap();
		nbTables = 0;
		resultVars = new Vector();
	}

	public void addQuery(String property, String subject, String target) {
		// The order is property, subject, target, the same order prepareQuery() reads.
		String [] query = {property, subject, target};
		queries.add(query);	
	}
	
	public void addQuery(String query[]) {
		// Anything other than exactly three parts is rejected.
		if (query.length != 3) {
			throw new IllegalArgumentException("A query mut be composed exactly of tree parts");
		}
		queries.add(query);
	}
	
	public void setResultVars(List vars) {
		resultVars = new Vector(vars);
	}
	
	public void prepareQuery() throws AllontoException {
		// Patterns are numbered from 1, and each number suffixes its aliases (A1, C1, R1). Skipped
		// patterns still use up a number.
		int nbQuery = 0;
		
		// this is a map of select parts of the query
		Map queryColumns = new HashMap();
		
		String queryFrom = "";
		String queryJoin = "";
		String queryWhere = "";
		
		// process all sparql queries
		for (Iterator it = queries.iterator(); it.hasNext();) {
			String query[] = (String[])it.next();
			nbQuery++;
			
			String property = query[0];
			String subject  = query[1];
			String target   = query[2];
			
			// queries whose property is not rdf:type are translated into joins on the arc table
			
			if (!property.equals(resourceFactory.getTypeProperty().getAcc())) {
				// the property corresponding to the currently consider sparql query
				Resource arcResource = resourceFactory.getResource(property, false);
				// An unknown property makes the pattern match nothing.
				if (arcResource==null) {
					if (queryWhere.length()!=0)
						queryWhere += " AND ";
					queryWhere += " FALSE";
					continue;
				}
				Set properties = arcResource.getSubProperties();
				if (properties==null)
					properties = new HashSet();
				// The IN list holds the property and all its subproperties, e.g. "12,15,40", in
				// HashSet order.
				properties.add(arcResource);
				String propertiesString = "";
				for (Iterator pit = properties.iterator(); pit.hasNext();) {
					propertiesString += ((Resource)pit.next()).getId();
					if (pit.hasNext())
						propertiesString += ",";						
				}
				
				// both subject and target begin by '?' sign
				if (subject.startsWith("?")&&target.startsWith("?")) {
					// must we add a select for the A table
					if (resultVars.contains(subject.substring(1))&&!columns.keySet().contains(subject.substring(1))) {
						// The alias index is columns.size() taken before the put, so selected
						// variables become V0, V1, and so on in the order they are first met.
						queryColumns.put(subject.substring(1), "A"+nbQuery+".source_id as V"+columns.size());
					}

					// A variable's first pattern adds to the FROM list and binds it. Later patterns
					// for the same variable are joined on the column already bound to it.
					if (!columns.keySet().contains(subject.substring(1))) {
						if (queryFrom.length()!=0)
							queryFrom += " JOIN ";
						queryFrom += " arc as A"+nbQuery+" ";
						columns.put(subject.substring(1), "A"+nbQuery+".source_id");
					} else {
						queryJoin += " INNER JOIN arc as A"+nbQuery+" ON A"+nbQuery+".source_id="+columns.get(subject.substring(1))+" ";
					}
					
					// An arc targets a context switch, whose connector (cs2c) gives the target entity;
					// ifnull takes that entity, else the arc's own target.
					queryJoin += " left join cs2c as S"+nbQuery+" on A"+nbQuery+".target_id=S"+nbQuery+".source_id left join connector2entity as C"+nbQuery+" "+"on S"+nbQuery+".target_id=C"+nbQuery+".connector_id ";					
					
					if (!columns.keySet().contains(target.substring(1))) {
						if (resultVars.contains(target.substring(1)))
							queryColumns.put(target.substring(1), "ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id) as V"+columns.size());
						columns.put(target.substring(1), "ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id)");
					} else {
						if (queryWhere.length()!=0)
							queryWhere += " AND ";
						queryWhere += " ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id)="+columns.get(target.substring(1))+" ";						
					}						
					
					if (queryWhere.length()!=0)
						queryWhere += " AND ";
					queryWhere += " A"+nbQuery+".property_id in ("+propertiesString+") ";
					
					continue;
				}
				
				// here if the corresponding query implies one variable and one resource
				// the resource variable will be the current resource of the select,
				// the start resource will be on the other side of the "arrow"
				String varName = null;
				Resource startResource = null;
				if (subject.startsWith("?")) {
					// here the target is the start node
					startResource = resourceFactory.getResource(target, false);
			
					// With the variable as subject, the walk starts from the constant target, so
					// the inverse property and its subproperties are used instead. Without an
					// inverse the pattern matches nothing.
					arcResource = arcResource.getInverse();
					if (arcResource==null) {
						if (queryWhere.length()!=0)
							queryWhere += " AND ";
						queryWhere += " FALSE";
						continue;
					}
					properties = arcResource.getSubProperties();
					if (properties==null)
						properties = new HashSet();
					properties.add(arcResource);
					propertiesString = "";
					for (Iterator ipit = properties.iterator(); ipit.hasNext();) {
						propertiesString += ((Resource)ipit.next()).getId();
						if (ipit.hasNext())
							propertiesString += ",";						
					}
					
					varName = subject.substring(1);
				} else {
					// here the subject is the start node
					startResource = resourceFactory.getResource(subject, false);
					varName = target.substring(1);
					// A fixed target is bound under its accession to its id (NULL when unknown), so
					// the checks below compare the targets reached with it.
					if (!target.startsWith("?")) {
						Resource endResource = resourceFactory.getResource(target, false);
						varName = target;
						columns.put(varName, endResource==null ? "NULL" : String.valueOf(endResource.getId()));
					}
				}
				if (arcResource==null)
					continue;

				// A transitive closure is computed in memory, and its ids are put inline as an IN
				// list. No arc table is used for this pattern.
				if (arcResource.isTransitive()) {
					// the variable is restricted to the targets transitively reachable from the start
					// resource; an unknown start resource reaches none, and no target gives "IN (NULL)"
					Set targets = startResource==null ? null : startResource.getTargets(properties, Resource.TRANSITIVE_SEARCH);
					if (targets==null)
						targets = new HashSet();
					String targetsString = "";
					for (Iterator tit = targets.iterator(); tit.hasNext();) {
						targetsString += ((Resource)tit.next()).getId();
						if (tit.hasNext())
							targetsString += ",";						
					}					
					
					if (resultVars.contains(varName)&&!columns.keySet().contains(varName)) {
						queryColumns.put(varName, "R"+nbQuery+".id as V"+columns.size());
					}
					
					// A variable that is still unbound gets its own Resource table to range over.
					if (!columns.keySet().contains(varName)) {
						if (queryFrom.length()!=0)
							queryFrom += " JOIN ";
						queryFrom += " resource as R"+nbQuery+" ";	
						columns.put(varName, "R"+nbQuery+".id");
					}
					
					if (queryWhere.length()!=0)
						queryWhere += " AND ";
					queryWhere += " "+columns.get(varName)+" IN ("+(targets.isEmpty() ? "NULL" : targetsString)+")";					
				} else {
					// A non-transitive pattern matches a single arc leaving the start resource; an
					// unknown start resource has the id NULL, which no arc matches.
					if (queryFrom.length()!=0)
						queryFrom += " JOIN ";
					
					queryFrom += " arc as A"+nbQuery+" ";
					queryJoin += " left join cs2c as S"+nbQuery+" on A"+nbQuery+".target_id=S"+nbQuery+".source_id left join connector2entity as C"+nbQuery+" "+"on S"+nbQuery+".target_id=C"+nbQuery+".connector_id ";
					if (!columns.keySet().contains(varName)) {
						queryColumns.put(varName, "ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id) as V"+columns.size());
						columns.put(varName, "ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id)");
					} else {
						if (queryWhere.length()!=0)
							queryWhere += " AND ";
						queryWhere += " ifnull(C"+nbQuery+".target_id, A"+nbQuery+".target_id)="+columns.get(varName)+" "; 
					}
					if (queryWhere.length()!=0)
						queryWhere += " AND ";
					queryWhere += " A"+nbQuery+".property_id in ("+propertiesString+") "+
								  " and A"+nbQuery+".source_id="+(startResource==null ? "NULL" : String.valueOf(startResource.getId()))+" ";

				}
				
				
				continue;
			}
			
			// here we have to do with a query generated from an {A rdf:type B} proposition
			if (!subject.startsWith("?")) {
				throw new AllontoException("A variable must be specifid in the subject of a 'type' query");
			}
			Resource type =  resourceFactory.getResource(target, false);
			// An instance of a type also counts as an instance of every superclass reachable from
			// it, including the type itself. An unknown type has no id: its list is NULL and it
			// matches no resource.
			Set types = type==null ? null : type.getTargets(resourceFactory.getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);
			if (types==null)
				types = new HashSet();
			if (type!=null)
				types.add(type);
			String typesString = "";
			for (Iterator tit = types.iterator(); tit.hasNext();) {
				typesString += ((Resource)tit.next()).getId();
				if (tit.hasNext())
					typesString += ",";						
			}					
			
			if (!columns.keySet().contains(subject.substring(1))) {
				if (queryFrom.length()!=0)
					queryFrom += " JOIN ";
				queryFrom += " resourcetype  as R"+nbQuery+" ";	
			} else {
				queryJoin += " inner join resourcetype as R"+nbQuery+" on R"+nbQuery+".resource_id="+columns.get(subject.substring(1))+" ";	
			}
			if (!columns.keySet().contains(subject.substring(1))) {
				if (resultVars.contains(subject.substring(1)))
					queryColumns.put(subject.substring(1), "R"+nbQuery+".resource_id as V"+columns.size());
				columns.put(subject.substring(1), "R"+nbQuery+".resource_id");				
			}
			
			if (queryWhere.length()!=0)
				queryWhere += " AND ";
			queryWhere += " R"+nbQuery+".resourcetype_id in ("+(types.isEmpty() ? "NULL" : typesString)+") ";
		}
		
		String queryColumn = "";
		String queryColumnCount = "";
		
		// SELECT columns follow the order of resultVars. The count query uses the bare
		// expressions, without aliases.
		for (Iterator cit = resultVars.iterator(); cit.hasNext();) {
			String colName = (String)cit.next();
			queryColumn += queryColumns.get(colName);
			queryColumnCount += columns.get(colName);
			if (cit.hasNext()) {
				queryColumn += ", ";
				queryColumnCount += ", ";
			}				
		}
		
		sqlCountQuery = "SELECT count(distinct "+queryColumnCount+") FROM "+
						queryFrom+queryJoin+" WHERE "+
						queryWhere;
		
		sqlTupleQuery = "SELECT distinct "+queryColumn+" FROM "+
						queryFrom+queryJoin+" WHERE "+
						queryWhere;
		
		log.info("query="+sqlCountQuery);
	}
	
	/**
	 * Throws an AllontoException when Hibernate or SQL throws. It reads only the first row of the
	 * count query.
	 */
	public int getResultCount() throws AllontoException {
       int resultCount = 0;
       try {
           Session sess = HibernateUtil.currentSession();
           Connection con = sess.connection();
           Statement stmt = null;

           stmt = con.createStatement();
           try {
               ResultSet r = stmt.executeQuery(sqlCountQuery);                
               r.next();
               resultCount = r.getInt(1);
           } finally {
               stmt.close();
           }
       } catch (HibernateException he) {
           throw new AllontoException(he);
       } catch (SQLException se) {
           throw new AllontoException(se);
       }

       return resultCount;		
	}
	
	public Set getResults() throws AllontoException {
		// the set of all results
		Set results = new HashSet();
		
	    try {
	        Session sess = HibernateUtil.currentSession();
	        Connection con = sess.connection();
	        Statement stmt = con.createStatement();

	        try {
	            ResultSet r = stmt.executeQuery(sqlTupleQuery);

	            //here we just get node list
	            while (r.next()) {
	            	Entity [] tuple = new Entity[resultVars.size()];
	            	for (int i=0; i<resultVars.size(); i++)
	            		tuple[i] = (Entity)sess.load(Entity.class, new Integer(r.getInt(i+1)));
	            	results.add(tuple);
	            }
	        } finally {
	            stmt.close();
	        }

	    } catch (HibernateException he) {
	        throw new AllontoException(he);
	    } catch (SQLException se) {
	        throw new AllontoException(se);
	    }	
		
		return results;
	}
}

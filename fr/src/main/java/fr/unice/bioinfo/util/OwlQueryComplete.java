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

public class OwlQueryComplete {
	private static Log log = LogFactory.getLog(OwlQueryComplete.class);
	private static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();

	private List queries = new Vector(); // list of queries (represented by an array of three elements e1,e2,e3, e1=property, e2=subject, e3=target)
	private Map tablesMap = new HashMap();
	private Map columns = new HashMap();
	private int nbTables = 0;
	private List resultVars = new Vector();
	private String sqlCountQuery;
	private String sqlTupleQuery;

	public void addQuery(String property, String subject, String target) {
		String[] query = {property, subject, target};
		queries.add(query);
	}

	public void addQuery(String[] query) {
		// Any other length is rejected.
		if (query.length != 3) {
			throw new IllegalArgumentException("A query mut be composed exactly of tree parts");
		}
		queries.add(query);
	}

	public void setResultVars(List vars) {
		this.resultVars = new Vector(vars);
	}

	/**
	 * Builds the count and tuple SQL from the triples. Names starting with "?" are variables, and
	 * the rest are resolved to ids. This must run before getResultCount or getResults. columns is
	 * a field, so bindings persist across calls.
	 */
	public void prepareQuery() throws AllontoException {
		int nbQuery = 0;
		Map queryColumns = new HashMap();
		String queryFrom = "";
		String queryJoin = "";
		String queryWhere = "";

		for (Iterator it = queries.iterator(); it.hasNext(); ) {
			nbQuery++;
			String[] query = (String[])it.next();
			String property = query[0];
			String subject = query[1];
			String target = query[2];
			String context = "";

			// Type triples read the resourcetype table instead of arc. The continue skips the arc
			// joins below.
			if(property.equals(resourceFactory.getTypeProperty().getAcc())) {
				// special case of getting instances of a resource
				// for the moment we suppose that subject is always a variable and target a constant
				if (!subject.startsWith("?")) {
					throw new AllontoException("A variable must be specifid in the subject of a 'type' query");
				}
				// get the resource corresponding to target
				Resource type = resourceFactory.getResource(target, false);
				// collect the types reached transitively through the super-class property; an unknown
				// type has none, so its id list is NULL and it matches no resource
				Set types = type==null ? null : type.getTargets(resourceFactory.getSuperClassProperty(), Resource.TRANSITIVE_SEARCH);
				if(types == null)
					types = new HashSet();
				if(type != null) types.add(type);
				String typesString = "";
				for (Iterator tit = types.iterator(); tit.hasNext(); ) {
					Resource ty = (Resource)tit.next();
					typesString += ty.getId();
					if(tit.hasNext()) typesString += ",";
				}
				// add a table to the query
				if (queryFrom.length() != 0) queryFrom += " JOIN ";
				queryFrom += " resourcetype as RT"+nbQuery+" ";
				// keep the column description
				String columnDesc = "RT"+nbQuery+".resource_id";
				// remove the "?" from the variable name and verify that it has been already visited
				if (columns.keySet().contains(subject.substring(1))) {
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += columns.get(subject.substring(1))+"="+columnDesc;
				} else {
					// declare the columns
					columns.put(subject.substring(1), columnDesc);
					// select only the variable wished in the results
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc+" AS "+subject.substring(1));
					}
				}
				// restrict the resource types to the collected ones
				if (queryWhere.length() != 0) queryWhere += " AND ";
				queryWhere += " RT"+nbQuery+".resourcetype_id in ("+(types.isEmpty() ? "NULL" : typesString)+") ";
				continue;
			}

			// subject
			if (subject.startsWith("?")) {
				// visit the table that describe the node linked to subject throught the arc
				String columnDesc = "A1"+nbQuery+".source_id";
				// remove the "?" from the variable name and verify that it has been already visited
				if (columns.keySet().contains(subject.substring(1))) {
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += columns.get(subject.substring(1))+"="+columnDesc;
				} else {
					// declare the columns
					columns.put(subject.substring(1), columnDesc);
					if (resultVars.contains(subject.substring(1))) {
						queryColumns.put(subject.substring(1), columnDesc+" AS "+subject.substring(1));
					}
				}
			}

			// property
			if (property.startsWith("?")) {
				// visit the table representing the arc linking start to end nodes
				// keep the column description
				String columnDesc = "A1"+nbQuery+".property_id";
				// remove the "?" from the variable name and verify that it has been already visited
				if (columns.keySet().contains(property.substring(1))) {
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += columns.get(property.substring(1))+"="+columnDesc;
				} else {
					// declare the columns
					columns.put(property.substring(1), columnDesc);
					if (resultVars.contains(property.substring(1))) {
						queryColumns.put(property.substring(1), columnDesc+" AS "+property.substring(1));
					}
				}
			}

			// target
			if (target.startsWith("?")) {
				// visit the table that describe the node linked to target throught the arc
				String columnDesc = "ifnull(ifnull(C2"+nbQuery+".target_id, A2"+nbQuery+".target_id), ifnull(C1"+nbQuery+".target_id, A1"+nbQuery+".target_id))";
				// remove the "?" from the variable name and verify that it has been already visited
				if (columns.keySet().contains(target.substring(1))) {
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += columns.get(target.substring(1))+"="+columnDesc;
				} else {
					columns.put(target.substring(1), columnDesc);
					if (resultVars.contains(target.substring(1)))
						queryColumns.put(target.substring(1), columnDesc+" AS "+target.substring(1));
				}
			}

			// add a table to the query
			if (queryFrom.length() != 0) queryFrom += " JOIN ";
			queryFrom += " arc as A1"+nbQuery+" ";
			// add join to selection
			queryJoin += " INNER JOIN resource AS P"+nbQuery+" ON P"+nbQuery+".id=A1"+nbQuery+".property_id"+
				" LEFT JOIN connector2entity as C1"+nbQuery+" ON A1"+nbQuery+".target_id=C1"+nbQuery+".connector_id"+
				" LEFT JOIN contextswitch AS CS"+nbQuery+" ON A1"+nbQuery+".target_id=CS"+nbQuery+".id"+
				" LEFT JOIN cs2c as A2"+nbQuery+" ON CS"+nbQuery+".id=A2"+nbQuery+".source_id"+
				" LEFT JOIN connector2entity as C2"+nbQuery+" ON A2"+nbQuery+".target_id=C2"+nbQuery+".connector_id";

			if (!property.startsWith("?")) {
				// there is a constant in the property: we use sub-property
				Resource arcResource = resourceFactory.getResource(property, false);
				// An unknown constant makes this triple match nothing. Its arc table and joins are
				// already in FROM.
				if (arcResource == null) {
					log.error("Property "+property+" not found");
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += " FALSE";
					continue;
				}
				// A constant property also matches its sub-properties. For example, property 5
				// with sub-properties 8 and 9 yields "property_id in (8,9,5)" in some order.
				Set properties = arcResource.getSubProperties();
				if (properties==null)
					properties= new HashSet();
				properties.add(arcResource);
				String propertiesString = "";
				for (Iterator pit = properties.iterator(); pit.hasNext(); ) {
					propertiesString += ((Resource)pit.next()).getId();
					if (pit.hasNext()) propertiesString += ",";
				}

				if (queryWhere.length() != 0) queryWhere += " AND ";
				queryWhere += " A1"+nbQuery+".property_id in ("+propertiesString+") ";
			}

			if (!subject.startsWith("?")) {
				// start of the arc is a constant
				Resource startResource = resourceFactory.getResource(subject, false);
				if (startResource == null) {
					log.error("Resource "+subject+" not found");
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += " FALSE";
					continue;
				}
				if (queryWhere.length() != 0) queryWhere += " AND ";
				queryWhere += " A1"+nbQuery+".source_id="+startResource.getId();
			}

			if (!target.startsWith("?")) {
				Resource endResource = resourceFactory.getResource(target, false);
				if (endResource == null)  {
					log.error("Resource "+target+" not found");
					if (queryWhere.length() != 0) queryWhere += " AND ";
					queryWhere += " FALSE";
					continue;
				}
				if (queryWhere.length() != 0) queryWhere += " AND ";
				// This expression must stay identical to the target column above, so constant
				// targets are compared against the same resolved node as variable targets.
				queryWhere += "ifnull(ifnull(C2"+nbQuery+".target_id, A2"+nbQuery+".target_id), ifnull(C1"+nbQuery+".target_id, A1"+nbQuery+".target_id))=" + endResource.getId();
			}
		}

		String queryColumn = "";
		String queryColumnCount = "";
		// Columns follow resultVars order. Each select entry is aliased with its variable name,
		// which getResults reads back.
		for (Iterator cit = resultVars.iterator(); cit.hasNext(); ) {
			String colName = (String)cit.next();
			queryColumn += queryColumns.get(colName);
			queryColumnCount += columns.get(colName);
			if (cit.hasNext()) {
				queryColumn += ", ";
				queryColumnCount += ", ";
			}
		}

		// count(distinct ...) needs the raw column expressions, because aliases are not allowed
		// there.
		sqlCountQuery = "SELECT count(distinct "+queryColumnCount+") FROM "+queryFrom+queryJoin+" WHERE "+queryWhere;
		sqlTupleQuery = "SELECT distinct "+queryColumn+" FROM "+queryFrom+queryJoin+" WHERE "+queryWhere;

		log.error("query="+sqlTupleQuery);
	}

	public int getResultCount() throws AllontoException {
		int resultCount=0;
		try {
			Session sess = HibernateUtil.currentSession();
			Connection con = sess.connection();
			Statement stmt = con.createStatement();

			try {
				// execute
				ResultSet resultSet = stmt.executeQuery(sqlCountQuery);
				// An aggregate query always returns exactly one row.
				resultSet.next();
				resultCount = resultSet.getInt(1);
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
		Set results = new HashSet();

		try {
			Session sess = HibernateUtil.currentSession();
			Connection con = sess.connection();
			Statement stmt = con.createStatement();

			try {
				// execute
				ResultSet resultSet = stmt.executeQuery(sqlTupleQuery);
				while(resultSet.next()) {
					Entity[] tuple = new Entity[resultVars.size()];
					for (int i=0; i<resultVars.size(); i++) {
						// Each column is read by its alias, which equals the variable name without
						// "?".
						tuple[i] = (Entity)sess.load(Entity.class, new Integer(resultSet.getInt((String)resultVars.get(i))));
					}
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

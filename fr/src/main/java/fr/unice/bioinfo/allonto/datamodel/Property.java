package fr.unice.bioinfo.allonto.datamodel;

import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Property is a Resource that may be paired with an inverse and flagged as transitive and as
 * named; these settings are mirrored onto the inverse.
 */
public class Property extends Resource{
	private static Log log = LogFactory.getLog(Property.class);
	protected static ResourceFactory resourceFactory = AllontoFactory.getResourceFactory();
	
	protected Property inverseProp;
	protected boolean transitive;
	protected boolean namedProperty;
	
	public Property() {
		super();
		init();
	}
	
	public Property(String acc) {
		super(acc);
	}
	
	public Property(Property resourceType) {
		super(resourceType);
	}
	
	public Property(String acc, Property resourceType) {
		super(acc, resourceType);
	}
	
    protected void init() {
		super.init();
		inverseProp=null;
		transitive=false;
		namedProperty=true;
	}
	
	public Property getInverse() {
		return inverseProp;
	}

	/**
	 * Set prop as inverse of this property and this property as inverse of prop.
	 * @param prop the property to be added as inverse of this property
	 */
	public void setInverse(Property prop) {
		// This check ends the mutual recursion: prop.setInverse(this) calls back here, finds this
		// already set as its inverse and returns at once.
		if (inverseProp==prop)
			return;
		
		// a named inverse is kept, an unnamed one is replaced
		if (inverseProp != null) {
			if (inverseProp.isNamedProperty()) {
				log.error("property "+this+" has already an inverseProp="+inverseProp+" when trying to setInverse with "+prop);
				return;			
			} else {
				inverseProp = prop;
				prop.setInverse(this);
			}
		} else {
			inverseProp = prop;
			prop.setInverse(this);
		}
		
		// Superclass and subclass properties get no hierarchy mirroring, so the pairing above is
		// all they receive.
		try {
		if (prop==resourceFactory.getSuperClassProperty())
			return;
		
		if (prop==resourceFactory.getSubClassProperty())
			return;
		
		// The inverse must already be assigned here, since getInverse() is used below. For every
		// superclass target that has an inverse, that inverse becomes a superclass target of our
		// inverse.
		Set childs = getTargets(resourceFactory.getSuperClassProperty());
		if (childs!=null) {
			for (Iterator it = childs.iterator(); it.hasNext();) {
				Property inverseOfChild = ((Property)it.next()).getInverse();
				if (inverseOfChild != null)
					getInverse().addTarget(resourceFactory.getSuperClassProperty(), inverseOfChild);
			}
		}
		
		// This is the same mirroring in the other direction, from the inverse's superclass targets
		// back onto this property.
		Set childsOfInverse = getInverse().getTargets(resourceFactory.getSuperClassProperty());
		if (childsOfInverse!=null) {
			for (Iterator it = childsOfInverse.iterator(); it.hasNext();) {
				Property inverseOfChild = ((Property)it.next()).getInverse();
				if (inverseOfChild != null)
					addTarget(resourceFactory.getSuperClassProperty(), inverseOfChild);
			}
		}	
		} catch (AllontoException e) {
			log.error("unable to mirror the hierarchy of " + this + " onto its inverse", e);
		}
	}

	/**
	 * return a boolean indicating of the current property has an inverse or not
	 */
	public boolean hasInverse() {
		return (inverseProp != null);
	}

	/**
	 * return a boolean indicating if the current property is transistive
	 */
	public boolean isTransitive(){
		return transitive;
	}
	
	/**
	 * Indicates if  the current Property is transitive or not; the inverse is kept in sync
	 * @param transitive the transitive option to be set
	 */
	public void setTransitive(boolean transitive) {
		this.transitive=transitive;
		// The recursion stops once both values agree, because the inverse's own call then finds
		// this property already matching.
		if (hasInverse()) {
			if (getInverse().isTransitive()!=transitive) {
				getInverse().setTransitive(transitive);
			}
		}
	}
	
	/**
	 * returns the set of subproperties of the current property, together with the
	 * inverses of the subproperties of its inverse
	 * @return the set of subproperties of the current property
	 */
	public Set getSubProperties() {
		Set properties = new HashSet();
		try {
		collectReachableTargets(resourceFactory.getSuperPropertyProperty(), properties, Resource.TRANSITIVE_SEARCH);
		// Inverses of the inverse's subproperties are added too. Any of those that have no inverse
		// are left out.
		if (hasInverse()) {
			Set invProperties = new HashSet();
			getInverse().collectReachableTargets(resourceFactory.getSuperPropertyProperty(), invProperties, Resource.TRANSITIVE_SEARCH);
			for (Iterator it = invProperties.iterator(); it.hasNext();) {
				Resource invProperty = ((Resource)it.next()).getInverse();
				if (invProperty!=null)
					properties.add(invProperty);				
			}
		}
		} catch (AllontoException e) {
			log.error("unable to collect the subproperties of " + this, e);
		}
		
		return properties;
	}	

	public boolean isNamedProperty() {
		return namedProperty;
	}

	public void setNamedProperty(boolean namedProperty) {
		this.namedProperty = namedProperty;
	}
}

package fr.unice.bioinfo.allonto.datamodel;

import java.io.Serializable;

/**
 * Relationship.java
 * <br> <br>
 * This is a bean class which stores a single relationship between two resources.
 *
 */
public class Relationship implements Serializable {

    protected ResourceFactory resourceFactory;
    /**
     * Shared by every relationship of every factory. The first factory's true property, looked up
     * once, becomes the default origin for all later relationships.
     */
    private static Resource defaultOrigin;
    private static int defaultOrigin_id;

    /**
     * Ids are kept alongside the object references. equals and hashCode use only the ids. When a
     * reference is null, as after the no-arg constructor, the getters look the object up by id.
     */
    private int source_id;
    private int property_id;
    private int target_id;
    private int context_id;

    /**
     * The constructor does not set this, so it stays 0 until setCreation_date is called.
     */
    private long creation_date;

    private boolean start; //a Relationship is either a start or a stop mark
    private int origin_id;
    private int depth;

    private Resource source;
    private Resource property;
    private Resource target;
    private Resource context;
    private Resource origin;


    /**
     * Leaves every field at its default (start false, ids 0, no factory) and does not run init.
     */
    public Relationship() {

    }

    public Relationship(Resource source, Resource property, Resource target, Resource context, ResourceFactory resourceFactory) {
        this.source = source;
        this.property = property;
        this.target = target;
        this.context = context;

        // All four resources, context included, must be non-null, since their ids are read here.
        this.source_id = source.getId();
        this.property_id = property.getId();
        this.target_id = target.getId();
        this.context_id = context.getId();
        this.resourceFactory = resourceFactory;

        // init must run after resourceFactory is assigned, because it may ask the factory for its
        // true property.
        init();
    }

    /**
    * initializes the object
    * origin is set to a generic origin (the true property of the factory)
    * is set to start=true and depth=1
    */
    private void init() {
        // Looked up only on the first construction. Later relationships reuse the cached origin
        // and its id.
        if (defaultOrigin == null) {
            try {
                defaultOrigin = resourceFactory.getTrueProperty();
            } catch(AllontoException e) {
                e.printStackTrace();
            }
            defaultOrigin_id = defaultOrigin.getId();
        }

        start = true;

        origin = Relationship.defaultOrigin;
        origin_id = Relationship.defaultOrigin_id;

        depth = 1;
    }

    //GETTERS/SETTERS
    /**
    * Returns the context of the relationship
    *
    * @return the context of the relationship is successful
    */
    public synchronized Resource getContext() {
        // Falls back to a lookup by id when no reference is held. A failing lookup is printed and
        // yields null. The origin, property, source and target getters behave the same way.
        if (context != null) {
            return context;
        } else {
            try {
                return resourceFactory.getResource(context_id);
            } catch(AllontoException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
    * Sets the context of the relationship
    *
    * @param context the context of the relationship
    */
    public synchronized void setContext(Resource context) {
        this.context = context;
    }

    /**
    * Returns the context id of the context of the relationship
    *
    * @return the context id of the relationship
    */
    public synchronized int getContext_id() {
        return this.context_id;
    }

    /**
    * Sets the context id of the context of the relationship
    *
    * @param context_id the context id of the relationship
    */
    public synchronized void setContext_id(int context_id) {
        this.context_id = context_id;
    }

    /**
    * Returns the creation date of the relationship. The relationship is understood as being valid from this date on.
    *
    * @return the creation date of the relationship
    */
    public synchronized long getCreation_date() {
        return this.creation_date;
    }

    /**
    * Sets the creation date of the relationship
    *
    * @param creation_date the creation date of the relationship
    */
    public synchronized void setCreation_date(long creation_date) {
        this.creation_date = creation_date;
    }

    /**
    * Returns the originator of the relationship. The relationship is understood as being valid from its creation_date
    *
    * @return the originator of the relationship
    */
    public synchronized Resource getOrigin() {
        if (origin != null) {
            return origin;
        } else {
            try {
                return resourceFactory.getResource(origin_id);
            } catch(AllontoException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
    * Sets the originator of the relationship
    *
    * @param origin the originator of the relationship
    */
    public synchronized void setOrigin(Resource origin) {
        this.origin = origin;
    }

    /**
    * Returns the origin id of the originator of the relationship
    *
    * @return the origin id of the relationship
    */
    public synchronized int getOrigin_id() {
        return this.origin_id;
    }

    /**
    * Sets the origin id of the originator of the relationship
    *
    * @param origin_id the origin id of the relationship
    */
    public synchronized void setOrigin_id(int origin_id) {
        this.origin_id = origin_id;
    }

    /**
    * Returns the property of the relationship
    *
    * @return the property of the relationship
    */
    public synchronized Resource getProperty() {
        if (property != null) {
            return property;
        } else {
            try {
                return resourceFactory.getResource(property_id);
            } catch(AllontoException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
    * Sets the property of the relationship
    *
    * @param property the property of the relationship
    */
    public synchronized void setProperty(Resource property) {
        this.property = property;
    }

    /**
    * Returns the property id of the property of the relationship
    *
    * @return the property id of the relationship
    */
    public synchronized int getProperty_id() {
        return this.property_id;
    }

    /**
    * Sets the property id of the property of the relationship
    *
    * @param property_id the property id of the relationship
    */
    public synchronized void setProperty_id(int property_id) {
        this.property_id = property_id;
    }

    /**
    * Returns the source of the relationship
    *
    * @return the source of the relationship
    */
    public synchronized Resource getSource() {
        if (source != null) {
            return source;
        } else {
            try {
                return resourceFactory.getResource(source_id);
            } catch(AllontoException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
    * Sets the source of the relationship
    *
    * @param source the source of the relationship
    */
    public synchronized void setSource(Resource source) {
        this.source = source;
    }

    /**
    * Returns the source id of the source of the relationship
    *
    * @return the source id of the relationship
    */
    public synchronized int getSource_id() {
        return this.source_id;
    }

    /**
    * Sets the source id of the source of the relationship
    *
    * @param source_id the source id of the relationship
    */
    public synchronized void setSource_id(int source_id) {
        this.source_id = source_id;
    }

    /**
    * Returns the starting boolean of the relationship
    *
    * @return starting boolean of the relationship
    */
    public synchronized boolean isStart() {
        return this.start;
    }

    /**
    * Sets the starting boolean of the relationship
    *
    * @param start true iff the relationship is a start mark
    */
    public synchronized void setStart(boolean start) {
        this.start = start;
    }

    /**
    * Returns the target of the relationship
    *
    * @return the target of the relationship
    */
    public synchronized Resource getTarget() {
        if (target != null) {
            return target;
        } else {
            try {
                return resourceFactory.getResource(target_id);
            } catch(AllontoException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
    * Sets the target of the relationship
    *
    * @param target the target of the relationship
    */
    public synchronized void setTarget(Resource target) {
        this.target = target;
    }

    /**
    * Returns the target id of the target of the relationship
    *
    * @return the target id of the relationship
    */
    public synchronized int getTarget_id() {
        return this.target_id;
    }

    /**
    * Sets the target id of the target of the relationship
    *
    * @param target_id the target id of the relationship
    */
    public synchronized void setTarget_id(int target_id) {
        this.target_id = target_id;
    }

    public synchronized int getDepth() {
        return this.depth;
    }

    public synchronized void setDepth(int depth) {
        this.depth = depth;
    }

    //OVERRIDDEN (considers also the target)
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;

        // Ids are compared, not references, so copies built from the same resources are equal.
        // Every mark field is included, so a start mark and a stop mark of the same triple differ.
        if (this.source_id != ((Relationship) obj).source_id) return false;
        if (this.property_id != ((Relationship) obj).property_id) return false;
        if (this.target_id != ((Relationship) obj).target_id) return false;
        if (this.context_id != ((Relationship) obj).context_id) return false;
        if (this.creation_date != ((Relationship) obj).creation_date) return false;
        if (this.start != ((Relationship) obj).start) return false;
        if (this.origin_id != ((Relationship) obj).origin_id) return false;
        if (this.depth != ((Relationship) obj).depth) return false;

        return true;
    }

    public int hashCode() {
        // Only source, property and target are used, a subset of what equals compares, so equal
        // relationships always hash alike. Example: ids 1, 2, 3 give ((7*31+1)*31+2)*31+3 =
        // 209563.
        int hash = 7;
        hash = 31 * hash + this.source_id;
        hash = 31 * hash + this.property_id;
        hash = 31 * hash + this.target_id;

        return hash;
    }

    public synchronized ResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }

    public synchronized void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }
    
}

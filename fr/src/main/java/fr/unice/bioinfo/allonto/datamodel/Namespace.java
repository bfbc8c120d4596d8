package fr.unice.bioinfo.allonto.datamodel;

import java.io.Serializable;

/**
 * Namespace.java
 * <br> <br>
 * This is a bean class which stores the namespace info.
 *
 */
public class Namespace implements Serializable {

    private ResourceFactory resourceFactory;

    /**
     * Singletons shared by all factories. They keep whichever factory was passed to the getter
     * that first created them.
     */
    public static Namespace stringNs = null;
    public static Namespace originNs = null;
    public static Namespace anonNs = null;

    public static String LITTERAL_LABEL = "LITTERAL";
    public static String ORIGIN_LABEL = "ORIGIN";
    public static String ANONYMOUS_LABEL = "ANONYMOUS";

    /**
     * -1 means no id has been assigned yet. equals relies on this.
     */
    private int namespace_id;
    private String content;

    public Namespace() {

    }

    public Namespace(String content, ResourceFactory resourceFactory) {
        init();
        this.content = content;
        this.resourceFactory = resourceFactory;
    }

    /**
    * initializes the object
    * namespace_id is set to -1
    *
    */
	protected void init() {
        this.namespace_id = -1;
	}

    //SETTERS/GETTERS
    /**
    * Returns the readable String describing the namespace
    *
    * @return the string describing the namespace
    */
    public synchronized String getContent() {
        return this.content;
    }

    /**
    * Sets the readable String describing the namespace
    *
    * @param content the string describing the namespace
    */
    public synchronized void setContent(String content) {
        this.content = content;
    }

    /**
    * Retrieves the id of the namespace
    *
    * @return the id of the namespace
    */
    public synchronized int getNamespace_id() {
        return this.namespace_id;
    }

    /**
    * Sets the id of the namespace
    *
    * @param namespace_id the id of the namespace
    */
    public synchronized void setNamespace_id(int namespace_id) {
        this.namespace_id = namespace_id;
    }

    /**
    * Instantiates, if needed, the literal namespace
    *
    * @return literal namespace
    */
    public static synchronized Namespace getStringNs(ResourceFactory resourceFactory) {
        if (stringNs == null) {
           stringNs = new Namespace(Namespace.LITTERAL_LABEL, resourceFactory);
           // The literal, origin and anonymous namespaces get the fixed ids 0, 1 and 2, set
           // directly without the factory counter.
           stringNs.namespace_id = 0;
        }

        return stringNs;
    }

    /**
    * Instantiates, if needed, the origin namespace
    *
    * @return origin namespace
    */
    public static synchronized Namespace getOriginNs(ResourceFactory resourceFactory) {
        if (originNs == null) {
           originNs = new Namespace(Namespace.ORIGIN_LABEL, resourceFactory);
           originNs.namespace_id = 1;
        }

        return originNs;
    }

    public static synchronized Namespace getAnonNs(ResourceFactory resourceFactory) {
        if (anonNs == null) {
           anonNs = new Namespace(Namespace.ANONYMOUS_LABEL, resourceFactory);
           anonNs.namespace_id = 2;
        }

        return anonNs;
    }

    //OVERRIDDEN
    public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || obj.getClass() != this.getClass()) return false;

        //same known id: equal without comparing content
        if (this.namespace_id != -1 && ((Namespace) obj).namespace_id != -1
                && this.namespace_id == ((Namespace) obj).namespace_id) return true;

        //otherwise we compare content
        if (! this.getContent().equals(((Namespace) obj).getContent())) return false;

		return true;
	}

    /**
     * The content alone is the hash, as namespaces with the same content are equal whatever their
     * ids.
     */
    public int hashCode() {
		return this.content == null ? 0 : this.content.hashCode();
	}

    //SETTERS/GETTERS
    public synchronized ResourceFactory getResourceFactory() {
        return this.resourceFactory;
    }

    public synchronized void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Example: id 0 with content LITTERAL prints as 0_LITTERAL.
        buf.append(this.namespace_id).append("_").append(this.content);

        return buf.toString();
    }
}

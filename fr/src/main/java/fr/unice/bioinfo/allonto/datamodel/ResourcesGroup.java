package fr.unice.bioinfo.allonto.datamodel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * ResourcesGroup.java
 * <br> <br>
 * This class describes a set of Resources
 *
 */
@SuppressWarnings("unchecked")
public class ResourcesGroup {

    /**
     * Always a HashSet owned by the group. The constructors and setResources copy whatever they
     * are given.
     */
    private Set resources;

    public ResourcesGroup() {
        this.resources = new HashSet();
    }

    public ResourcesGroup(Resource aResource) {
        this.resources = new HashSet();
        this.resources.add(aResource);
    }

    public ResourcesGroup(Collection resources) {
        // Copies the collection. A null collection throws.
        this.resources = new HashSet(resources);

    }

    /**
    * Returns the set of resources contained in the group
    *
    * @return the set of resources contained in the group
    */
    public synchronized Set getResources() {
        // Returns the live set, not a copy, so changes made through it change the group and its
        // hashCode.
        return this.resources;
    }

    /**
    * Sets the resources of the group
    *
    * @param resources the new set of resources
    */
    public synchronized void setResources(Collection resources) {
        this.resources = new HashSet(resources);
    }

    /**
    * Adds the resources in the group
    *
    * @param resources to be added in group
    * @return true if resources were added successfully
    */
    public synchronized boolean addResources(Collection resources) {
        // Returns true when at least one resource was new, and false if all were already present.
        return this.resources.addAll(resources);
    }

    /**
    * Adds the resource in the group
    *
    * @param resource to be added in group
    * @return true if resource was added successfully
    */
    public synchronized boolean addResource(Resource resource) {
        return this.resources.add(resource);
    }

    //OVERRIDDEN
    public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || obj.getClass() != this.getClass()) return false;
		if (! this.resources.equals(((ResourcesGroup) obj).getResources())) return false;

		return true;
	}

	public int hashCode() {
		// The hash is the sum of the element hashes, so a group changed after being put in a
		// hashed collection may no longer be found there.
		return this.resources.hashCode();
    }


}

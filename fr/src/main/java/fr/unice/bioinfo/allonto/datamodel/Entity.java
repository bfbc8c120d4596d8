package fr.unice.bioinfo.allonto.datamodel;

import java.io.Serializable;

/**
 * Anything the store keeps: resources, string values, context switches and connectors share one
 * id space. The id is 0 until the entity is saved.
 */
public class Entity implements Serializable {

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}

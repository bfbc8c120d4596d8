package fr.unice.bioinfo.allonto.datamodel;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Context
	extends Resource {

	/**
	 * contextClass is still null at this point and gets set here. It has no initializer, so the
	 * value is kept.
	 */
	private static Log CLASS_LOG = LogFactory.getLog(Context.contextClass == null ? contextClass = loadClass(
			"fr.unice.bioinfo.allonto.datamodel.Context") : Context.contextClass);

	private long minDate = 0;
	private static long maxDate = Long.MAX_VALUE;

	/**
	 * the date inside the instant is set up
	 */
	long time;

	/**
	 * is the instant is a begin or an end
	 */
	boolean start;

	/**
	 * the modeler who defines the instant
	 */
	Resource assertedBy;

	/**
	 * Like the other constructors, this takes the factory's true property as assertedBy.
	 */
	public Context()
			throws AllontoException {
		super();
		time = minDate;
		start = true;
		assertedBy = resourceFactory.getTrueProperty();

	}

	/**
	 * Shallow copy. The arcs map and the type set are new containers holding the same elements,
	 * while acc and assertedBy are shared. Types stay as super() left them when the source has
	 * none.
	 */
	public Context(Context cntx) {
		super();
		this.time = cntx.getTime();
		this.start = cntx.isStart();
		this.assertedBy = cntx.getAssertedBy();
		this.setAcc(cntx.getAcc());
		this.setArcs(new HashMap(cntx.getArcs()));
		this.setConcrete(cntx.isConcrete());

		if (cntx.getResourceTypes() != null) {
			this.setResourceTypes(new HashSet(cntx.getResourceTypes()));
		}
	}

	public Context(String acc)
			throws AllontoException {
		super(acc);
		time = minDate;
		start = true;
		assertedBy = resourceFactory.getTrueProperty();
	}

	public Context(Resource resourceType)
			throws AllontoException {
		super(resourceType);
		time = minDate;
		start = true;
		assertedBy = resourceFactory.getTrueProperty();
	}

	public Context(String acc, long aTime)
			throws AllontoException {
		super(acc);
		time = aTime;
		start = true;
		assertedBy = resourceFactory.getTrueProperty();
	}

	public Context(String acc, long aTime, boolean start)
			throws AllontoException {
		super(acc);
		this.time = aTime;
		this.start = start;
		this.assertedBy = resourceFactory.getTrueProperty();
	}

	public Context(String acc, long aTime, boolean start, Resource origin)
			throws AllontoException {
		super(acc);
		this.time = aTime;
		this.start = start;
		this.assertedBy = origin;
	}

	public synchronized Resource getAssertedBy() {
		return assertedBy;
	}

	public synchronized void setAssertedBy(Resource assertedBy) {
		this.assertedBy = assertedBy;
	}

	public synchronized long getTime() {
		return time;
	}

	public synchronized void setTime(long time) {
		this.time = time;
	}
	
	public synchronized boolean isStart() {
		return start;
	}

	public synchronized void setStart(boolean start) {
		this.start = start;
	}

	/**
	 * Compares time, start, assertedBy and arcs only. Acc and resource types do not count, so two
	 * contexts with different acc can be equal.
	 */
	public boolean equals(Object obj) {

		if (this == obj)
			return true;

		if (!(obj instanceof Context))
			return false;

		Context cobj = (Context) obj;

		if (time != cobj.time)
			return false;

		if (start != cobj.start)
			return false;

		if (assertedBy == null ? cobj.assertedBy != null : !assertedBy.equals(cobj.assertedBy))
			return false;

		if (!this.getArcs().equals(cobj.getArcs()))
			return false;

		return true;
	}

	/**
	 * Uses only fields that equals compares, so equal contexts hash alike. The cast keeps only the
	 * low 32 bits of time. A context asserted by no one (assertedBy null) counts 0 for it.
	 */
	public int hashCode() {
		return (int) time ^
				(start ? 0 : 1) ^
				(assertedBy == null ? 0 : assertedBy.hashCode());
	}

	static Class contextClass;

	/**
	 * Wraps the checked exception as an Error, so it can run inside a static initializer.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}

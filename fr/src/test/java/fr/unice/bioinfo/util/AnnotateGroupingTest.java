/*
 * Checks through reflection that Annotate's grouping method splits its input into the connected
 * parts of the graph of followed links. Nine resources get fresh names, so no earlier run can join
 * them. They are linked by translated_to, sameAs and has_probe, by an unfollowed property and by a
 * retracted link, and the method is then called on the first four only. The groups are compared as
 * a set of resource sets, so the test does not depend on the map's keys.
 */
package fr.unice.bioinfo.util;

import fr.unice.bioinfo.allonto.datamodel.Resource;
import fr.unice.bioinfo.allonto.datamodel.ResourceFactory;
import fr.unice.bioinfo.allonto.datamodel.ResourcesGroup;
import fr.unice.bioinfo.allonto.persistence.HibernateUtil;
import fr.unice.bioinfo.allonto.util.AllontoFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

/**
 * The grouping rule of Annotate (expandWithGroups, which process() calls on the transcripts):
 * resources join when a path through the followed properties links them, in either direction
 * and at any depth; other properties and retracted links join nothing.
 */
public class AnnotateGroupingTest extends TestCase {

	private static final String BIOWL = "http://www.unice.fr/bioinfo/owl/biowl#";

	public void testGroupsAreTheConnectedParts() throws Exception {
		ResourceFactory rf = AllontoFactory.getResourceFactory();
		// The two followed properties are created in a session that is closed again, so they are
		// stored before Annotate is constructed.
		HibernateUtil.createDefaultSession();
		rf.getResource(BIOWL + "has_probe", true);
		rf.getResource(BIOWL + "translated_to", true);
		HibernateUtil.closeSession();
		// The database settings are set as system properties before Annotate is created.
		System.setProperty("driverClassName", "com.mysql.jdbc.Driver");
		System.setProperty("url", System.getProperty("hibernate.connection.url"));
		System.setProperty("name", "allonto");
		System.setProperty("password", "allonto");
		Annotate annotate = new Annotate();

		// The nanosecond suffix gives each run resources of its own, so links left by earlier runs
		// cannot reach into these groups.
		String id = "-" + System.nanoTime();
		Resource[] r = new Resource[9];
		for (int i = 0; i < r.length; i++) {
			r[i] = rf.getResource("g" + i + id, true);
		}
		Resource hasProbe = rf.getResource(BIOWL + "has_probe"), sameAs = rf.getSameAsProperty();
		// 0 -> 4 -> 5 -> 6 <- 7 <- 1
		r[0].addTarget(rf.getResource(BIOWL + "translated_to"), r[4]);
		r[4].addTarget(sameAs, r[5]);
		r[5].addTarget(sameAs, r[6]);
		// r[7] points into r[6], so r[1] reaches r[0]'s chain only against a link's direction;
		// this is what proves that direction does not matter.
		r[7].addTarget(sameAs, r[6]);
		r[1].addTarget(hasProbe, r[7]);
		// not followed, retracted
		r[2].addTarget(rf.getResource("similar" + id, true), r[0]);
		r[3].addTarget(hasProbe, r[8]);
		// The link is removed again, so r[3] must end up alone, while the has_probe link added
		// next joins r[2] and r[8].
		r[3].removeTarget(hasProbe, r[8]);
		r[2].addTarget(hasProbe, r[8]);

		// The method is looked up by its declared name and made accessible, so it need not be
		// public.
		Method expand = Annotate.class.getDeclaredMethod("expandWithGroups", new Class[] {Collection.class});
		expand.setAccessible(true);
		// Only r[0] to r[3] are passed in; r[4] to r[8] can reach a group only through links.
		Map groups = (Map) expand.invoke(annotate, new Object[] {new HashSet(Arrays.asList(r).subList(0, 4))});
		Set found = new HashSet();
		for (Iterator it = groups.values().iterator(); it.hasNext();) {
			found.add(((ResourcesGroup) it.next()).getResources());
		}
		Set expected = new HashSet();
		expected.add(new HashSet(Arrays.asList(new Resource[] {r[0], r[1], r[4], r[5], r[6], r[7]})));
		expected.add(new HashSet(Arrays.asList(new Resource[] {r[2], r[8]})));
		expected.add(new HashSet(Arrays.asList(new Resource[] {r[3]})));
		assertEquals(expected, found);
		// The map has nine entries, as many as the resources in the three groups (6 + 2 + 1).
		assertEquals(9, groups.size());
	}
}

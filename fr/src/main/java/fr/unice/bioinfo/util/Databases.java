/*
 * Loads a tab-separated configuration resource into two static maps, keyed by database name and by
 * namespace, then answers lookups by name or by the namespace part of a resource URI. Because the
 * maps are static, each construction rereads the file into the same maps, and later lines replace
 * earlier ones that have the same key.
 */
package fr.unice.bioinfo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Databases {

  private static Log log = LogFactory.getLog(Databases.class);
  /**
   * Resolved by getResourceAsStream relative to this class's package; it must be changed before
   * construction to load another file.
   */
  public static String configFile = "databases.txt";
  public static Map dbMap = new HashMap();
  public static Map namespaceMap = new HashMap();

  public Databases() {
    init();
  }

  public void init() {
    BufferedReader in = new BufferedReader(new InputStreamReader(Databases.class.getResourceAsStream(configFile)));
    String line = null;
    try {
      while ((line = in.readLine()) != null) {
        if (!line.startsWith("#")) {
          StringTokenizer st = new StringTokenizer(line, "\t");
          // StringTokenizer merges consecutive tabs, so empty columns are not counted, and lines
          // with fewer than three fields are skipped.
          if (st.countTokens() < 3) continue;
          DatabaseInfo dbInfo = new DatabaseInfo();
          dbInfo.setObjectType(st.nextToken().trim());
          dbInfo.setDbName(st.nextToken().trim());
          dbInfo.setRelationship(st.nextToken().trim());
          // Entries whose relationship is "no" keep a null namespace, so all of them share the
          // null key in namespaceMap, and each one replaces the previous.
          if (!"no".equals(dbInfo.getRelationship())) {
            if (st.hasMoreTokens())
              dbInfo.setNameSpace(st.nextToken().trim());
            if (st.hasMoreTokens())
              dbInfo.setTargetUrl(st.nextToken().trim());
          }
          dbMap.put(dbInfo.getDbName(), dbInfo);
          namespaceMap.put(dbInfo.getNameSpace(), dbInfo);
        }
      }
      in.close();
    } catch (IOException ioe) {
      log.fatal("Problem occured when reading a line. Last read line=" + line);
      System.exit(1);
    }
  }

  /**
   * Returns null for an unknown name, after logging the miss and printing it to standard output.
   */
  public DatabaseInfo getInfo(String dbName) {
    DatabaseInfo dbInfo = (DatabaseInfo) dbMap.get(dbName);
    if (dbInfo == null) {
      log.error("no information found for database=" + dbName);
      System.out.println("no information found for database=" + dbName);
    }
    return dbInfo;
  }

  public DatabaseInfo getInfoFromURI(String resource) {
    URI uri = null;
    // The parsed URI serves only to reject malformed input, which makes the method return null.
    try {
      uri = new URI(resource);
    } catch (URISyntaxException e) {
      log.error("URI syntax exception for" + resource);
      return null;
    }
    // A '#' after position 0 wins; otherwise the last ':' is used. For "ns#A1", namespace is "ns#"
    // and acc is "A1"; for "GO:1", namespace is "GO:" and acc is "1". With neither character,
    // cutIndex is -1 and acc is the whole string.
    int cutIndex = resource.lastIndexOf("#") > 0 ? resource.lastIndexOf("#") : resource.lastIndexOf(":");
    String namespace = resource.substring(0, cutIndex + 1);
    String acc = resource.substring(cutIndex + 1);
    DatabaseInfo dbInfo = (DatabaseInfo) namespaceMap.get(namespace);
    if (dbInfo == null) {
      log.error("no information found for uri=" + resource);
      System.out.println("no information found for uri=" + resource);
    }
    System.out.println("namespace=" + namespace);
    System.out.println("acc=" + acc);
    return dbInfo;
  }
}

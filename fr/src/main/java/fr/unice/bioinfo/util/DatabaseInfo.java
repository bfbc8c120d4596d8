/*
 * Mutable holder for the five string properties of one database entry, filled by Databases.init
 * from a tab-separated line. Every accessor is synchronized on the instance.
 */
package fr.unice.bioinfo.util;

public class DatabaseInfo {

  /**
   * The first three columns give objectType, dbName and relationship; nameSpace and targetUrl stay
   * null when relationship is "no".
   */
  private String objectType;
  private String dbName;
  private String nameSpace;
  private String relationship;
  private String targetUrl;

  public synchronized String getDbName() {
    return dbName;
  }

  public synchronized void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public synchronized String getNameSpace() {
    return nameSpace;
  }

  public synchronized void setNameSpace(String nameSpace) {
    this.nameSpace = nameSpace;
  }

  public synchronized String getObjectType() {
    return objectType;
  }

  public synchronized void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public synchronized String getRelationship() {
    return relationship;
  }

  public synchronized void setRelationship(String relationship) {
    this.relationship = relationship;
  }

  public synchronized String getTargetUrl() {
    return targetUrl;
  }

  public synchronized void setTargetUrl(String targetUrl) {
    this.targetUrl = targetUrl;
  }

}

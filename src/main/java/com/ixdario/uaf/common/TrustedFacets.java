package com.ixdario.uaf.common;

import java.util.List;

/**
 * Both fields stay null until set.
 */
public class TrustedFacets {

  private version version;

  private List ids;

  /**
   * @return the version
   */
  public version getVersion() {
    return version;
  }

  /**
   * @param version
   *          the version to set
   */
  public void setVersion(version version) {
    this.version = version;
  }

  /**
   * @return the ids
   */
  public List getIds() {
    return ids;
  }

  /**
   * @param ids
   *          the ids to set
   */
  public void setIds(List ids) {
    this.ids = ids;
  }



}

package com.ixdario.uaf.common;

import com.ixdario.uaf.protocol.v1.schema.Version;

import java.util.List;

/**
 * Both fields stay null until set.
 */
public class TrustedFacets {

  private Version version;

  private List ids;

  /**
   * @return the version
   */
  public Version getVersion() {
    return version;
  }

  /**
   * @param version
   *          the version to set
   */
  public void setVersion(Version version) {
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

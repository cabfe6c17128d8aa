/*
 * Supplies the base class with a new org.apache.hive.jdbc.HiveDriver instance.
 */
package com.valdavio.jdbc;

import java.sql.Driver;

public class ThreadedHiveDriverV1Plus extends BaseThreadedHiveDriver {

  /**
   * Each call builds a new instance; nothing is cached here.
   */
  protected Driver getDriver() {
    return new org.apache.hive.jdbc.HiveDriver();
  }

}

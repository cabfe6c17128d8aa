/*
 * Supplies a new Hive JDBC driver instance to BaseThreadedHiveDriver on each getDriver call.
 */
package com.valdavio.jdbc;

import java.sql.Driver;

import org.apache.hive.jdbc.HiveDriver;

public class ThreadedHiveDriver extends BaseThreadedHiveDriver {
  @Override
  protected Driver getDriver() {
    return new HiveDriver();
  }
}

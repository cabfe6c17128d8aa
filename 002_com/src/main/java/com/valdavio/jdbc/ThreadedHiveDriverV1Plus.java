/*
 * Returns a new HiveDriver from each getDriver call for BaseThreadedHiveDriver to use.
 */
package com.valdavio.jdbc;

import java.sql.Driver;

import org.apache.hive.jdbc.HiveDriver;

public class ThreadedHiveDriverV1Plus extends BaseThreadedHiveDriver {
  @Override
  protected Driver getDriver() {
    return new HiveDriver();
  }
}

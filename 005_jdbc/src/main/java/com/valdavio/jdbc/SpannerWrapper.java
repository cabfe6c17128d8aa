/*
 * Implements the JDBC Driver interface by delegating to another driver supplied at construction.
 * Every Driver method except connect forwards straight to that driver; connect hands the driver,
 * URL and properties to ThreadedConnector.connect and returns its connection. It also offers a
 * factory for SpannerTools.
 */
package com.valdavio.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SpannerWrapper implements Driver {
  private Driver spannerDriver;

  public SpannerWrapper(Driver driverIn) {
    spannerDriver = driverIn;
  }

  /**
   * Each call builds a new SpannerTools with its own clients; nothing is cached here.
   */
  public SpannerTools getSpannerTools(String projectId, String instanceId, String databaseId) {
    return new SpannerTools(projectId, instanceId, databaseId);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // The wrapped driver is passed along rather than called here, so every connection made through
    // this class goes through ThreadedConnector.
    return ThreadedConnector.connect(spannerDriver, url, info);
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return spannerDriver.acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return spannerDriver.getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return spannerDriver.getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return spannerDriver.getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return spannerDriver.jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return spannerDriver.getParentLogger();
  }
}

/*
 * Abstract JDBC Driver that hands every method to the Driver from getDriver. The exception is
 * connect, which goes through ThreadedConnector so the connection opens on a thread whose context
 * class loader is the delegate's. getDriver is called again for each method, so a subclass decides
 * whether to return one cached driver or a new one.
 */
package com.valdavio.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every JDBC call to the driver that getDriver returns; connect runs through
 * ThreadedConnector.
 */
public abstract class BaseThreadedHiveDriver implements Driver {
  /**
   * Called by every delegating method, and a null return makes each of them throw
   * NullPointerException.
   */
  protected abstract Driver getDriver();

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    return ThreadedConnector.connect(getDriver(), url, info);
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return getDriver().acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return getDriver().getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return getDriver().getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return getDriver().getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return getDriver().jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return getDriver().getParentLogger();
  }
}

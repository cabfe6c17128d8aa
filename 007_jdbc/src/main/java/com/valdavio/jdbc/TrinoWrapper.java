/*
 * Acts as a JDBC driver that forwards every call to one shared Trino driver. Only connect changes
 * the input: unless the SSL property is exactly "true", it removes the username and password from
 * the caller's Properties before connecting.
 */
package com.valdavio.jdbc;

import io.trino.jdbc.TrinoConnection;
import io.trino.jdbc.TrinoDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class TrinoWrapper implements Driver {
  // Holder class so the Trino driver is only created on first use.
  private static class LazyDriverContainer {
    /**
     * The JVM initialises this holder class once, on the first getTrinoDriver call, so every
     * method shares this one instance.
     */
    private static final Driver INSTANCE = new TrinoDriver();
  }

  private static Driver getTrinoDriver() {
    return LazyDriverContainer.INSTANCE;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // The check is case-sensitive: "True" or a missing SSL key both drop credentials. The removal
    // edits the caller's own Properties object.
    String ssl = info.getProperty("SSL");
    // Credentials are only passed on when SSL is enabled.
    if (ssl == null || !ssl.equals("true")) {
      info.remove("username");
      info.remove("password");
    }
    // A null result passes through the cast unchanged.
    TrinoConnection connection = (TrinoConnection) getTrinoDriver().connect(url, info);

    return connection;
  };

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // This and the methods below forward unchanged.
    return getTrinoDriver().acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return getTrinoDriver().getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return getTrinoDriver().getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return getTrinoDriver().getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return getTrinoDriver().jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return getTrinoDriver().getParentLogger();
  }
}

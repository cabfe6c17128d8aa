/*
 * Presents a JDBC driver backed by one PrestoDriver, built on first use. connect copies the
 * caller's properties and strips "timezone"; unless "SSL" is "true" it also strips "username" and
 * "password". It then opens the connection through the Presto driver and applies the saved time
 * zone. Every other Driver method forwards unchanged.
 */
package com.valdavio.jdbc;

import com.facebook.presto.jdbc.PrestoConnection;
import com.facebook.presto.jdbc.PrestoDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class UrlAuthenticatingPrestoDriver implements Driver {
  /**
   * Class initialization of this holder runs only on first access, so the PrestoDriver is created
   * lazily and just once.
   */
  private static class LazyDriverContainer {
    private static final Driver INSTANCE = new PrestoDriver();
  }

  private static Driver getPrestoDriver() {
    return LazyDriverContainer.INSTANCE;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // A null info throws NullPointerException here.
    info = (Properties) info.clone();
    String timeZone = info.getProperty("timezone");
    // This changes a copy, so the caller's Properties object is left as it was. The time zone is
    // kept from the wrapped driver and set on the connection after it opens.
    info.remove("timezone");
    String ssl = info.getProperty("SSL");
    // Credentials are only passed on for SSL connections
    if (ssl == null || !ssl.equals("true")) {
      info.remove("username");
      info.remove("password");
    }

    PrestoConnection connection = (PrestoConnection) getPrestoDriver().connect(url, info);
    // Per the JDBC contract, connect returns null for URLs the driver rejects.
    if (timeZone != null && connection != null) {
      connection.setTimeZoneId(timeZone);
    }
    return connection;
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return getPrestoDriver().acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return getPrestoDriver().getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return getPrestoDriver().getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return getPrestoDriver().getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return getPrestoDriver().jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return getPrestoDriver().getParentLogger();
  }
}

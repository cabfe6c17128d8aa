package com.valdavio.jdbc;

import io.prestosql.jdbc.PrestoConnection;
import io.prestosql.jdbc.PrestoDriver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A wrapper for presto-jdbc
 */
public class PrestoSqlWrapper implements Driver {

  // this lazily instantiated holder class is a singleton pattern;
  // the JVM's class initialization makes it thread safe
  private static class LazyDriverContainer {
    private final static Driver INSTANCE = new PrestoDriver();
  }

  private static Driver getPrestoDriver(){
    return LazyDriverContainer.INSTANCE;
  }

  // this object wrapper is the same presto-sql connect but with handling for SSL
  // and also a rewrite of the prestosql url prefix
  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // The caller's Properties object is changed in place, and a null info throws
    // NullPointerException here.
    String ssl = info.getProperty("SSL");

    // unless the SSL property is set to true, the username and password
    // properties are removed before passing them to presto-jdbc
    if(ssl == null || !ssl.equals("true")){
      // The match is exact and case-sensitive, so "TRUE" or "True" also strips the credentials.
      info.remove("username");
      info.remove("password");
    }

    // we replace first prestosql with presto, so we switch from prestosql://host:port
    // to presto://host:port, which is the url prefix handled by the Presto driver
    url = url.replaceFirst("prestosql", "presto");
    PrestoConnection connection = (PrestoConnection)getPrestoDriver().connect(url,info);
    return connection;
  }

  // to determine if url is driver specific
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return getPrestoDriver().acceptsURL(url);
  }

  // delegates the lookup of supported properties to the wrapped driver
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

  // whether the wrapped driver is JDBC compliant
  @Override
  public boolean jdbcCompliant() {
    return getPrestoDriver().jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return getPrestoDriver().getParentLogger();
  }


}

package com.valdavio.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

/**
 * A Driver that hands every call to the driver getDriver() gives, and opens each connection on a
 * thread of its own, with the wrapped driver's class loader as the context class loader, so that
 * the driver's thread-local state stays out of the caller's thread.
 */
public abstract class BaseThreadedHiveDriver implements Driver {
  private Driver driver;

  protected abstract Driver getDriver();

  private synchronized Driver driver() {
    if (driver == null) {
      driver = getDriver();
    }
    return driver;
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    Driver wrapped = driver();
    ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "threaded-hive-connect");
      thread.setContextClassLoader(wrapped.getClass().getClassLoader());
      thread.setDaemon(true);
      return thread;
    });
    try {
      return executor.submit(() -> wrapped.connect(url, info)).get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof SQLException) {
        throw (SQLException) e.getCause();
      }
      throw new SQLException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new SQLException(e);
    } finally {
      executor.shutdown();
    }
  }

  @Override
  public boolean acceptsURL(String url) throws SQLException {
    return driver().acceptsURL(url);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return driver().getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return driver().getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return driver().getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return driver().jdbcCompliant();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return driver().getParentLogger();
  }
}

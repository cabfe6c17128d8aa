/*
 * Runs driver.connect on a new thread named jdbc-connect and blocks the caller until that thread
 * ends, passing the result or the failure back through one-element arrays.
 */
package com.valdavio.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a connection on a thread of its own whose context class loader is the driver's, so a
 * driver loaded in an isolated class loader finds its own classes and resources while it connects.
 */
public class ThreadedConnector {
  public static Connection connect(Driver driver, String url, Properties info) throws SQLException {
    // One-element arrays let the lambda store its results, and join makes those writes visible to
    // the calling thread.
    Connection[] connection = new Connection[1];
    Throwable[] failure = new Throwable[1];
    Thread thread = new Thread(() -> {
      try {
        connection[0] = driver.connect(url, info);
      } catch (Throwable t) {
        failure[0] = t;
      }
    }, "jdbc-connect");
    thread.setContextClassLoader(driver.getClass().getClassLoader());
    thread.start();
    try {
      thread.join();
    } catch (InterruptedException e) {
      // The interrupt flag is restored before wrapping so the caller can still see it, and the
      // connecting thread is not stopped.
      Thread.currentThread().interrupt();
      throw new SQLException("Interrupted while connecting", e);
    }
    // SQLException and unchecked exceptions are rethrown as they are, while any other Throwable,
    // such as an Error, is wrapped in an SQLException.
    if (failure[0] instanceof SQLException) {
      throw (SQLException) failure[0];
    } else if (failure[0] instanceof RuntimeException) {
      throw (RuntimeException) failure[0];
    } else if (failure[0] != null) {
      throw new SQLException(failure[0]);
    }
    // Whatever driver.connect returned, which is null when a driver does not accept the URL.
    return connection[0];
  }
}

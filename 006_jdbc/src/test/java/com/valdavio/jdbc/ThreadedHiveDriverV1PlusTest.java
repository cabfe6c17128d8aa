package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ThreadedHiveDriverV1PlusTest {
  @Test
  void acceptsHive2UrlsAndHandsConnectToHiveDriver() throws Exception {
    ThreadedHiveDriverV1Plus driver = new ThreadedHiveDriverV1Plus();
    assertTrue(driver.acceptsURL("jdbc:hive2://127.0.0.1:10000/default"));
    assertFalse(driver.acceptsURL("jdbc:presto://127.0.0.1:8080/hive"));

    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // Nothing listens there: HiveDriver's own failure comes back as an SQLException from the
    // connecting thread.
    SQLException e = assertThrows(SQLException.class,
        () -> driver.connect("jdbc:hive2://127.0.0.1:" + port + "/default", new Properties()));
    assertTrue(e.getMessage().contains("Could not open client transport"), e.getMessage());
  }
}

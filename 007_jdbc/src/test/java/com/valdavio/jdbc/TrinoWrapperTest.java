package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class TrinoWrapperTest {
  @Test
  void connectDropsCredentialsWithoutSsl() throws Exception {
    Properties info = new Properties();
    info.setProperty("user", "alice");
    info.setProperty("username", "alice");
    info.setProperty("password", "secret");
    // trino-jdbc refuses a password without SSL and an unknown "username" property; it opens no
    // socket before a statement runs.
    try (Connection connection = new TrinoWrapper().connect("jdbc:trino://127.0.0.1:1/hive", info)) {
      assertNotNull(connection);
    }
    assertFalse(info.containsKey("username") || info.containsKey("password"));
  }
}

package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class PrestoSqlWrapperTest {
  private static Properties credentials(String ssl) {
    Properties info = new Properties();
    info.setProperty("user", "alice");
    info.setProperty("username", "alice");
    info.setProperty("password", "secret");
    if (ssl != null) {
      info.setProperty("SSL", ssl);
    }
    return info;
  }

  @Test
  void connectRewritesTheSchemeAndDropsCredentialsWithoutSsl() throws SQLException {
    Properties info = credentials(null);
    // presto-jdbc refuses a password without SSL and an unknown "username" property, so this
    // connects only once both are dropped; it opens no socket before a statement runs.
    try (Connection connection = new PrestoSqlWrapper().connect("jdbc:prestosql://127.0.0.1:1/hive", info)) {
      assertNotNull(connection);
    }
    assertFalse(info.containsKey("username"));
    assertFalse(info.containsKey("password"));
  }

  @Test
  void credentialsStayWithSsl() throws SQLException {
    Properties info = credentials("true");
    info.remove("username");
    try (Connection connection = new PrestoSqlWrapper().connect("jdbc:prestosql://127.0.0.1:1/hive", info)) {
      assertNotNull(connection);
    }
    assertEquals("secret", info.getProperty("password"));
  }
}

package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.facebook.presto.jdbc.PrestoConnection;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class UrlAuthenticatingPrestoDriverTest {
  @Test
  void connectSetsTheTimeZoneAndDropsCredentialsWithoutSsl() throws SQLException {
    Properties info = new Properties();
    info.setProperty("user", "alice");
    info.setProperty("password", "secret");
    info.setProperty("timezone", "Asia/Tokyo");
    // presto-jdbc knows no "timezone" property and refuses a password without SSL; it opens no
    // socket before a statement runs.
    try (PrestoConnection connection = (PrestoConnection) new UrlAuthenticatingPrestoDriver().connect("jdbc:presto://127.0.0.1:1/hive", info)) {
      assertEquals("Asia/Tokyo", connection.getTimeZoneId());
    }
    assertFalse(info.containsKey("timezone"));
    assertFalse(info.containsKey("password"));
  }
}

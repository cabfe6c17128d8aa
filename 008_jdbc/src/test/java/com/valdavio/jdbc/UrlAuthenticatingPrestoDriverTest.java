package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    // The caller's Properties are left as they were, so a second connection made with them gets
    // the time zone too.
    assertEquals("secret", info.getProperty("password"));
    try (PrestoConnection again = (PrestoConnection) new UrlAuthenticatingPrestoDriver().connect("jdbc:presto://127.0.0.1:1/hive", info)) {
      assertEquals("Asia/Tokyo", again.getTimeZoneId());
    }
  }
}

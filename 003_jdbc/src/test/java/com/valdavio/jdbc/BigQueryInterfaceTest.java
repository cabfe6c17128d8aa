package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BigQueryInterfaceTest {
  @Test
  void toolsFromAJdbcUrlTakeProjectAndDialectFromTheConnection() throws Exception {
    // An access token given in the URL builds the client without contacting Google.
    BigQueryTools tools = new BigQueryInterface().getBigQueryTools(
        "jdbc:BQDriver:corp__my_proj?oauthaccesstoken=token&uselegacysql=true", new Properties(), "sales");
    assertNotNull(tools.bigquery);
    assertEquals("corp:my.proj", tools.projectId);
    assertTrue(tools.useLegacySql);
  }

  @Test
  void toolsFromAServiceAccountKey(@TempDir Path dir) throws Exception {
    Path keyStore = dir.resolve("key.p12");
    Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-dname", "CN=test",
        "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "notasecret", "-keypass", "notasecret")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, keytool.waitFor());
    try (InputStream key = Files.newInputStream(keyStore)) {
      BigQueryTools tools = new BigQueryInterface().getBigQueryTools(
          "my-proj", "sales", "svc@my-proj.iam.gserviceaccount.com", key, "notasecret");
      assertNotNull(tools.bigquery);
    }
  }
}

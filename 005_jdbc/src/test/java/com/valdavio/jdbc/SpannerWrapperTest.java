package com.valdavio.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.spanner.MockDatabaseAdminServiceImpl;
import com.google.cloud.spanner.MockOperationsServiceImpl;
import com.google.cloud.spanner.MockSpannerServiceImpl;
import com.google.cloud.spanner.MockSpannerServiceImpl.StatementResult;
import com.google.cloud.spanner.Statement;
import com.google.protobuf.ListValue;
import com.google.protobuf.Value;
import com.google.spanner.v1.ResultSet;
import com.google.spanner.v1.ResultSetMetadata;
import com.google.spanner.v1.StructType;
import com.google.spanner.v1.Type;
import com.google.spanner.v1.TypeCode;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SpannerWrapperTest {
  // The vendor's in-process servers, on the address the surefire settings give
  // SPANNER_EMULATOR_HOST.
  private static final MockSpannerServiceImpl spanner = new MockSpannerServiceImpl();
  private static Server server;

  @BeforeAll
  static void startServers() throws Exception {
    MockOperationsServiceImpl operations = new MockOperationsServiceImpl();
    server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 38571))
        .addService(spanner)
        .addService(new MockDatabaseAdminServiceImpl(operations))
        .addService(operations)
        .build()
        .start();
  }

  @AfterAll
  static void stopServers() {
    server.shutdownNow();
  }

  @Test
  void toolsCreateUpdateListAndDropADatabase() {
    SpannerTools tools = new SpannerWrapper(null).getSpannerTools("test-project", "inst", "shop");
    assertTrue(tools.createDatabase());
    assertTrue(tools.listDatabases().contains("shop"));
    assertTrue(tools.updateDatabase("CREATE TABLE orders (id INT64) PRIMARY KEY (id)"));

    spanner.putStatementResult(StatementResult.query(Statement.of(
        "SELECT t.table_name\nFROM information_schema.tables AS t\nWHERE t.table_catalog = '' and t.table_schema = ''"),
        ResultSet.newBuilder()
            .setMetadata(ResultSetMetadata.newBuilder().setRowType(StructType.newBuilder().addFields(
                StructType.Field.newBuilder().setName("table_name").setType(Type.newBuilder().setCode(TypeCode.STRING)))))
            .addRows(ListValue.newBuilder().addValues(Value.newBuilder().setStringValue("orders")))
            .addRows(ListValue.newBuilder().addValues(Value.newBuilder().setStringValue("customers")))
            .build()));
    assertEquals(Arrays.asList("orders", "customers"), tools.listTables());

    assertTrue(tools.dropDatabase());
    assertFalse(tools.listDatabases().contains("shop"));
  }

  @Test
  void connectHandsTheUrlToTheCustomDriverAndItsFailureBack() throws Exception {
    Connection opened = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> null);
    SQLException refused = new SQLException("refused");
    Properties info = new Properties();
    // The driver the caller's jar gives: it opens the one URL it knows and refuses any other.
    Driver custom = (Driver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Driver.class}, (p, m, a) -> {
      if (m.getName().equals("connect") && a[1] == info) {
        if (a[0].equals("jdbc:cloudspanner:/projects/p/instances/i/databases/d")) {
          return opened;
        }
        throw refused;
      }
      throw new UnsupportedOperationException(m.getName());
    });
    SpannerWrapper wrapper = new SpannerWrapper(custom);
    assertSame(opened, wrapper.connect("jdbc:cloudspanner:/projects/p/instances/i/databases/d", info));
    assertSame(refused, assertThrows(SQLException.class, () -> wrapper.connect("jdbc:cloudspanner:/other", info)));
  }
}

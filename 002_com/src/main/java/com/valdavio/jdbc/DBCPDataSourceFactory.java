/*
 * Builds a DBCP connection pool that opens its connections through the given Driver instance,
 * leaving URL and credentials unset.
 */
package com.valdavio.jdbc;

import java.sql.Driver;

import org.apache.commons.dbcp2.BasicDataSource;

public class DBCPDataSourceFactory {

  public static BasicDataSource getDBCPDataSource(Driver driver) throws Exception {
    BasicDataSource dataSource = new BasicDataSource();
    dataSource.setDriver(driver);
    return dataSource;
  }

}

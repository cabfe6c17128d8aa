/*
 * A JDBC driver that forwards every Driver call to a wrapped BQDriver and also builds
 * BigQueryTools objects for a project and dataset. One path opens a JDBC connection through this
 * driver and reuses that connection's client, project id and SQL dialect flag. The other builds a
 * BigQuery client straight from a PKCS#12 service-account key. Both use a list page size of 1000
 * unless one is given.
 */
package com.valdavio.jdbc;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.bigquery.Bigquery;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import net.starschema.clouddb.jdbc.BQConnection;
import net.starschema.clouddb.jdbc.BQDriver;

public class BigQueryInterface implements Driver {
    /**
     * Created once in the constructor; each Driver method below only delegates to it.
     */
    private Driver bqDriver;
    private static final int DEFAULT_LIST_API_PAGE_SIZE = 1000;

    public BigQueryInterface() {
        bqDriver = new BQDriver();
    }

    public BigQueryTools getBigQueryTools(String jdbcUrl, Properties loginProps, String datasetName, int listAPIPageSize) throws SQLException {
        // The cast holds only if the wrapped driver returns a BQConnection. The connection stays
        // open, since its client is handed on.
        BQConnection connection = (BQConnection) this.connect(jdbcUrl, loginProps);
        // The order of replacements matters: "a__b_c" becomes "a:b_c" and then "a:b.c". Replacing
        // "_" first would turn "__" into "..".
        return new BigQueryTools(connection.getBigquery(), connection.getProjectId().replace("__", ":").replace("_", "."), datasetName, connection.getUseLegacySql(), listAPIPageSize);
    }

    public BigQueryTools getBigQueryTools(String jdbcUrl, Properties loginProps, String datasetName) throws SQLException {
        return this.getBigQueryTools(jdbcUrl, loginProps, datasetName, DEFAULT_LIST_API_PAGE_SIZE);
    }

    public BigQueryTools getBigQueryTools(String projectName, String datasetName, String clientEmail, InputStream keyStream, String keyPass) throws Exception {
        // The key is read under the alias "privatekey", and keyPass serves as both the store
        // password and the key password.
        PrivateKey privateKey = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(), keyStream, keyPass, "privatekey", keyPass);

        GoogleCredential credential = new GoogleCredential.Builder()
                .setTransport(GoogleNetHttpTransport.newTrustedTransport())
                .setJsonFactory(new JacksonFactory())
                .setServiceAccountId(clientEmail)
                .setServiceAccountScopes(Lists.newArrayList("https://www.googleapis.com/auth/bigquery"))
                .setServiceAccountPrivateKey(privateKey)
                .build();
        // Create and configure the client.
        Bigquery bq = new Bigquery.Builder(credential.getTransport(), credential.getJsonFactory(), credential).setApplicationName("Looker").build();
        // The project name is used exactly as given, and legacy SQL is always off on this path.
        return new BigQueryTools(bq, projectName, datasetName, false, DEFAULT_LIST_API_PAGE_SIZE);
    }


    public Connection connect(String url, Properties info) throws SQLException {
        return bqDriver.connect(url, info);
    }

    public boolean acceptsURL(String url) throws SQLException {
        return bqDriver.acceptsURL(url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return bqDriver.getPropertyInfo(url, info);
    }

    public int getMajorVersion() {
        return bqDriver.getMajorVersion();
    }

    public int getMinorVersion() {
        return bqDriver.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return bqDriver.jdbcCompliant();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return bqDriver.getParentLogger();
    }
}

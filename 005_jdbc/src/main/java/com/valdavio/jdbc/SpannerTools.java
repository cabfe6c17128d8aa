/*
 * Wraps one Cloud Spanner database, fixed at construction by project, instance and database id,
 * with helpers to read table names, run DDL, and create, list and drop databases. The constructor
 * builds a data client for queries and an admin client for schema and database work. Every later
 * method uses these clients and the stored id, so no setup call is needed after construction. The
 * create and update methods block until their long-running operation finishes and report failure
 * as false instead of throwing.
 */
package com.valdavio.jdbc;

import com.google.api.gax.longrunning.OperationFuture;
import com.google.api.gax.paging.Page;
import com.google.cloud.spanner.Database;
import com.google.cloud.spanner.DatabaseAdminClient;
import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.DatabaseId;
import com.google.cloud.spanner.Options;
import com.google.cloud.spanner.ResultSet;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerException;
import com.google.cloud.spanner.SpannerOptions;
import com.google.cloud.spanner.Statement;
import com.google.spanner.admin.database.v1.CreateDatabaseMetadata;
import com.google.spanner.admin.database.v1.UpdateDatabaseDdlMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

public class SpannerTools {
  private final DatabaseId dbId;
  private final DatabaseClient dbClient;
  private final DatabaseAdminClient dbAdminClient;

  /**
   * Builds the Spanner service from default options and takes both clients from it; only the
   * clients and the id are kept in fields, not the service object.
   */
  public SpannerTools(String projectId, String instanceId, String databaseId) {
    SpannerOptions options = SpannerOptions.newBuilder().build();
    Spanner spanner = options.getService();
    this.dbId = DatabaseId.of(projectId, instanceId, databaseId);
    this.dbClient = spanner.getDatabaseClient(dbId);
    this.dbAdminClient = spanner.getDatabaseAdminClient();
  }

  public ArrayList<String> listTables() {
    // A single-use read-only context runs this one query; each row has a single column, the table
    // name, which is read by index 0.
    ResultSet resultSet =
        dbClient.singleUse().executeQuery(
            Statement.of(
                "SELECT t.table_name\n"
                    + "FROM information_schema.tables AS t\n"
                    + "WHERE t.table_catalog = '' and t.table_schema = ''")
        );
    ArrayList<String> tables = new ArrayList<>();
    while (resultSet.next()) {
      tables.add(resultSet.getString(0));
    }
    return tables;
  }

  /**
   * Wraps the one statement in a one-element list so both overloads share the same code path.
   */
  public boolean updateDatabase(String statement) {
    return updateDatabase(Arrays.asList(statement));
  }

  public boolean updateDatabase(Iterable<String> statements) {
    try {
      OperationFuture<Void, UpdateDatabaseDdlMetadata>
          op = dbAdminClient.updateDatabaseDdl(dbId.getInstanceId().getInstance(),
                                               dbId.getDatabase(),
                                               statements,
                                               null);
      // get() blocks until the schema change completes; a failing DDL statement surfaces here as
      // ExecutionException, which is printed and turned into false.
      op.get();
      return true;
    }
    catch(SpannerException | InterruptedException | ExecutionException e) {
      e.printStackTrace();
      return false;
    }
  }

  public boolean createDatabase() {
    // An empty statement list creates the database with no tables.
    return createDatabase(Arrays.asList());
  }

  public boolean createDatabase(Iterable<String> statements) {
    try {
      OperationFuture<Database, CreateDatabaseMetadata>
          op = dbAdminClient.createDatabase(dbId.getInstanceId().getInstance(), dbId.getDatabase(), statements);
      // Waits for creation to finish, so a true result means the database exists when this
      // returns.
      op.get();
      return true;
    }
    catch (SpannerException | InterruptedException | ExecutionException e) {
      e.printStackTrace();
      return false;
    }
  }

  public ArrayList<String> listDatabases() {
    Page<Database> page = dbAdminClient.listDatabases(dbId.getInstanceId().getInstance());
    ArrayList<String> results = new ArrayList<>();
    // Walks every page of results; the loop ends when getNextPage returns null after the last
    // page, so a one-page listing runs the body once.
    while(true) {
      Iterable<Database> dbs = page.getValues();
      for (Database db: dbs) {
        // Keeps only the short database name, not the full resource path.
        results.add(db.getId().getDatabase());
      }
      page = page.getNextPage();
      if (page == null) {
        break;
      }
    }
    return results;
  }

  public boolean dropDatabase() {
    try {
      // Unlike create and update, this call is not wrapped in an operation future, and a
      // SpannerException becomes false without being printed.
      dbAdminClient.dropDatabase(dbId.getInstanceId().getInstance(), dbId.getDatabase());
      return true;
    } catch (SpannerException e) {
      return false;
    }
  }

}

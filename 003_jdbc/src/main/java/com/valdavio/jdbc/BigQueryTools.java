package com.valdavio.jdbc;

import com.google.api.services.bigquery.Bigquery;

/**
 * A BigQuery client bound to one project and dataset, with the SQL dialect and the page size for
 * list calls that BigQueryInterface hands in.
 */
public class BigQueryTools {
  final Bigquery bigquery;
  final String projectId;
  final String datasetName;
  final boolean useLegacySql;
  final int listApiPageSize;

  public BigQueryTools(Bigquery bigquery, String projectId, String datasetName, boolean useLegacySql, int listApiPageSize) {
    this.bigquery = bigquery;
    this.projectId = projectId;
    this.datasetName = datasetName;
    this.useLegacySql = useLegacySql;
    this.listApiPageSize = listApiPageSize;
  }
}

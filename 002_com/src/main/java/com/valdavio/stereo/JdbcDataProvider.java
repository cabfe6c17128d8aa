/*
 * Turns a list of SQL query builders into one ColumnValuesIterator by running the queries one
 * after another over a shared JDBC connection. Each result set is wrapped in a row iterator that
 * reads every column as a string and names it by the column label, passed through a name
 * transformer. A query runs only when the rows of the one before it are used up. Failing queries
 * are skipped and kept as warnings. A cap, maxValues, counts values handed out across all queries
 * and cancels the running statement when it is reached.
 */
package com.valdavio.stereo;

import com.google.common.base.Throwables;
import com.valdavio.stereo.solr.ColumnValuesIterator;
import com.valdavio.stereo.solr.TabularColumnValuesIterator;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class JdbcDataProvider implements DataProvider {

    /**
     * Built once in the constructor, so every call to getColumnValuesIterator returns this same
     * single-pass iterator and its one warnings list.
     */
    final ColumnValuesIterator columnValuesIterator;

    /**
     * No query runs here; the first one runs on the first hasNext or next call of the iterator.
     */
    public JdbcDataProvider(
            final List<QueryFn> sqlQueries,
            final Connection connection,
            final ColumnNameTransformer columnNameTransformer,
            final int fetchSize,
            final long maxValues
    ) {
        columnValuesIterator = new MultiSelectColumnValuesIterator(
                sqlQueries.iterator(), connection, columnNameTransformer, fetchSize, maxValues);
    }

    public JdbcDataProvider(
            final List<QueryFn> sqlQueries,
            final Connection connection,
            final int fetchSize,
            final long maxValues
    ) {
        // Identity transformer, so column labels are kept exactly as the driver reports them.
        this(sqlQueries, connection, columnName -> columnName, fetchSize, maxValues);
    }


    /**
     * Pairs the tabular value iterator with the JDBC row iterator that feeds it, so closing it
     * cancels that query's statement.
     */
    private static class CancelableColumnValuesIterator extends TabularColumnValuesIterator implements Closeable{
        private final Closeable closeable;

        public CancelableColumnValuesIterator(Iterator<String[]> rowsIterator, List<String> columnNames, Closeable closeable) {
            super(rowsIterator, columnNames);
            this.closeable = closeable;
        }

        @Override
        public void close() throws IOException {
            closeable.close();
        }
    }

    private static class MultiSelectColumnValuesIterator implements ColumnValuesIterator {

        /**
         * Counts next calls across all queries, not per query; hasNext and next both compare it
         * against maxValues.
         */
        private long valuesProcessed = 0;

        final Iterator<QueryFn> sqlQueryIterator;
        final Connection connection;
        final ColumnNameTransformer columnNameTransformer;
        final int fetchSize;
        final long maxValues;
        final List<String> warnings = new ArrayList<>();
        /**
         * Iterator for the query now being read; null until a query first succeeds.
         */
        private CancelableColumnValuesIterator _memoValuesIterator = null;

        public MultiSelectColumnValuesIterator(
                final Iterator<QueryFn> sqlQueryIterator,
                final Connection connection,
                final ColumnNameTransformer columnNameTransformer,
                final int fetchSize,
                final long maxValues
        ) {
            this.sqlQueryIterator = sqlQueryIterator;
            this.connection = connection;
            this.columnNameTransformer = columnNameTransformer;
            this.fetchSize = fetchSize;
            this.maxValues = maxValues;
        }

        // Moves on to the next query that runs, recording a warning for each one that fails.
        private CancelableColumnValuesIterator getCurrentValuesIterator() {
            // Keeps the current iterator while it still has values, and also returns it when no
            // queries remain, even if it is null or exhausted, so callers must check for both.
            if (_memoValuesIterator != null && _memoValuesIterator.hasNext() || !sqlQueryIterator.hasNext()) {
                return _memoValuesIterator;
            }
            while (sqlQueryIterator.hasNext()) {
                final String sqlQuery = sqlQueryIterator.next().makeSql();
                // A builder that returns null is skipped without a warning.
                if (sqlQuery == null) {
                    continue;
                }
                final JdbcRowsIterator rowsIterator;
                try {
                    rowsIterator = new JdbcRowsIterator(sqlQuery, connection, fetchSize);
                } catch (SQLException e) {
                    warnings.add(
                            "Problem executing query:\n"
                                    + "\"" + sqlQuery + "\""
                                    + "\nCause:\n"
                                    + Throwables.getStackTraceAsString(e));
                    continue;
                }
                // Only a query that succeeds replaces the memo; if every remaining query fails,
                // the loop ends and the earlier iterator, or null, is returned.
                _memoValuesIterator = new CancelableColumnValuesIterator(
                        rowsIterator,
                        rowsIterator.getColumnNames().stream().map(columnNameTransformer::transform).collect(Collectors.toList()),
                        rowsIterator);
                break;
            }
            return _memoValuesIterator;
        }

        @Override
        public boolean hasNext() {
            // Example: with maxValues 2, this returns false after two next calls even if rows
            // remain; with maxValues 0 no value is ever produced.
            if(valuesProcessed >= maxValues) {
                return false;
            }
            return getCurrentValuesIterator()!= null && getCurrentValuesIterator().hasNext();
        }

        @Override
        public ColumnValue next() {
            if(valuesProcessed >= maxValues) {
                // Past the cap, next returns null instead of throwing NoSuchElementException.
                return null;
            }
            valuesProcessed++;
            // The call that reaches the cap cancels the current statement through close.
            if(valuesProcessed >= maxValues) {
                try {
                    getCurrentValuesIterator().close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return getCurrentValuesIterator().next();
        }

        @Override
        public List<String> getWarnings() {
            return warnings;
        }
    }

    public ColumnValuesIterator getColumnValuesIterator() {
        return columnValuesIterator;
    }

    /**
     * Adapts a forward-only ResultSet to an Iterator of string rows and holds the Statement that
     * produced it.
     */
    private static class JdbcRowsIterator implements Iterator<String[]>, Closeable {
        private boolean waitingOnNext = false;
        private boolean nextMemo = false;
        private final int numColumns;
        private final ResultSet resultSet;
        private final Statement statement;
        private final List<String> columnNames;

        public JdbcRowsIterator(final String dataLoadSql, final Connection connection, final int fetchSize) throws SQLException {

            // Forward-only, read-only cursor; fetchSize is passed to the driver as a hint for how
            // many rows to fetch at a time.
            this.statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setFetchSize(fetchSize);

            // A SQLException from creating or running the statement propagates to
            // getCurrentValuesIterator, which turns it into a warning.
            this.resultSet = statement.executeQuery(dataLoadSql);
            this.numColumns = resultSet.getMetaData().getColumnCount();
            final ResultSetMetaData metaData = resultSet.getMetaData();
            columnNames = new ArrayList<>();
            for (int oneBasedIndex = 1; oneBasedIndex <= numColumns; oneBasedIndex++) {
                // Labels are used, so SQL aliases become the column names.
                columnNames.add(metaData.getColumnLabel(oneBasedIndex));
            }
        }

        public void close() {
            try {
                // Cancels the statement rather than closing it; a SQL error is rethrown as an
                // unchecked RuntimeException.
                statement.cancel();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            try {
                // The cursor moves only once per row and the result is remembered, so repeated
                // hasNext calls do not skip rows.
                if (!waitingOnNext) {
                    nextMemo = resultSet.next();
                    waitingOnNext = true;
                }
                return nextMemo;
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String[] next() {
            // If hasNext already moved the cursor, that move is used up here; otherwise the cursor
            // is moved now.
            if (waitingOnNext) {
                waitingOnNext = false;
            } else {
                try {
                    resultSet.next();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
            final String[] theRow = new String[numColumns];
            try {
                for (int oneBasedIndex = 1; oneBasedIndex <= numColumns; oneBasedIndex++) {
                    final int zeroBasedIndex = oneBasedIndex - 1;
                    // JDBC columns count from 1 while the array counts from 0; a SQL NULL becomes
                    // a null element.
                    theRow[zeroBasedIndex] = resultSet.getString(oneBasedIndex);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            return theRow;
        }

        public List<String> getColumnNames() {
            // Read-only view of a list that is filled only in the constructor.
            return Collections.unmodifiableList(this.columnNames);
        }
    }

    /**
     * Maps each raw column label to the header name that the values carry.
     */
    public static interface ColumnNameTransformer {
        String transform(String columnName);
    }

    /**
     * Gives one SQL string when asked; a null return means that query is skipped.
     */
    public static interface QueryFn {
        String makeSql();
    }
}

/*
 * Wraps a SolrJ client to manage collections and aliases, define a schema for column-value
 * suggestions, bulk-index values and answer suggestion queries. indexData first posts two field
 * types, four fields and a copy field. It then drains the DataProvider's column-value iterator
 * into batches that a fixed thread pool sends in rounds, commits once, and returns throughput and
 * warning metrics. suggest builds an edismax query over the same fields, boosted by the weight
 * field, and turns hits into Suggestion objects. Checked SolrJ failures are rethrown as the
 * unchecked StereoSolrException.
 */
package com.valdavio.stereo.solr;

import com.google.common.collect.ImmutableMap;
import com.valdavio.stereo.DataProvider;
import com.valdavio.stereo.IndexMetrics;
import com.valdavio.stereo.Suggestion;
import com.valdavio.stereo.SuggestionQuery;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.schema.AnalyzerDefinition;
import org.apache.solr.client.solrj.request.schema.FieldTypeDefinition;
import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;

public class SolrApi {
  private static final Logger LOGGER = Logger.getLogger(SolrApi.class.getName());
  /**
   * Locale.US symbols keep '.' as the decimal separator in the rate log whatever the default
   * locale is, so a rate of 1234.567 prints as "1234.57".
   */
  private static final NumberFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
  private final SolrClient solrClient;

  /**
   * At least four workers even on small machines (2 cores gives 4, 16 cores gives 16); the same
   * number caps how many batches are prepared and sent in each round of indexing.
   */
  public static final int NUM_INDEXING_WORKERS = Math.max(Runtime.getRuntime().availableProcessors(), 4);

  private static final String TEXT_FIELD_TYPE = "value_search_field";
  private static final String KEYWORD_FIELD_TYPE = "keyword_value_search_field";

  public static final String COLUMN_FIELD = "column_name";
  public static final String VALUE_FIELD = "column_value";
  public static final String KEYWORD_VALUE_FIELD = "column_keyword_value";
  public static final String WEIGHT = "weight";

  public SolrApi(SolrClient solrClient) {
    this.solrClient = solrClient;
  }

  /**
   * Rewraps the checked SolrServerException and IOException so callers such as suggest need no
   * throws clause.
   */
  public QueryResponse query(String collectionName, SolrQuery solrQuery) {
    try {
      return solrClient.query(collectionName, solrQuery);
    } catch (SolrServerException | IOException e) {
      throw new StereoSolrException(e);
    }
  }

  public FieldTypeDefinition makeFieldTypeDefinition(String name, String klass, AnalyzerDefinition indexAnalyzer, AnalyzerDefinition queryAnalyzer) {
    FieldTypeDefinition fieldTypeDefinition = new FieldTypeDefinition();
    // Guava's ImmutableMap.of rejects null keys and values, so name and klass must both be
    // non-null.
    fieldTypeDefinition.setAttributes(ImmutableMap.of("name", name, "class", klass));
    fieldTypeDefinition.setIndexAnalyzer(indexAnalyzer);
    fieldTypeDefinition.setQueryAnalyzer(queryAnalyzer);
    return fieldTypeDefinition;
  }

  /**
   * Create a complex AnalyzerDefinition object.
   * @param type example "index"
   * @param tokenizerFactoryClass example "solr.StandardTokenizerFactory"
   * @param filterFactoryClasses list of class names for filter factories like "solr.EnglishPossessiveFilterFactory"
   *
   * @return the analyzer definition
   */
  public AnalyzerDefinition makeAnalyzerDefinition(String type, String tokenizerFactoryClass, List<String> filterFactoryClasses) {
    AnalyzerDefinition analyzerDefinition = new AnalyzerDefinition();
    analyzerDefinition.setAttributes(Collections.singletonMap("type", type));
    analyzerDefinition.setTokenizer(Collections.singletonMap("class", tokenizerFactoryClass));
    List<Map<String, Object>> filterFactoryEntries = new ArrayList<>();
    for (String filterFactoryClass : filterFactoryClasses) {
      filterFactoryEntries.add(Collections.singletonMap("class", filterFactoryClass));
    }
    analyzerDefinition.setFilters(filterFactoryEntries);
    return analyzerDefinition;
  }

  public Map<String, Object> makeFieldDefinition(String fieldName, String fieldType, Map<String, Object> fieldAttributes) {
    Map<String, Object> fieldDefinition = new HashMap<>();
    fieldDefinition.put("name", fieldName);
    fieldDefinition.put("type", fieldType);
    // uninvertible is set to "false" before the caller's attributes are copied in, so a caller can
    // override it, while name and type are refused by the check below.
    fieldDefinition.put("uninvertible", "false");
    if (fieldAttributes.containsKey("name") || fieldAttributes.containsKey("type")) {
      throw new RuntimeException("Pass these attributes in as function params.  Putting them here is just confusing");
    }
    fieldDefinition.putAll(fieldAttributes);
    return fieldDefinition;
  }

  public void setCollectionAlias(String solrCollectionName, String alias) {
    CollectionAdminRequest.CreateAlias aliasRequest = CollectionAdminRequest.createAlias(alias, solrCollectionName);
    try {
      aliasRequest.process(solrClient);
    } catch (SolrServerException | IOException e) {
      throw new StereoSolrException(e);
    }
  }

  public void createCollection(String solrCollectionName, int numShards, int numReplicas) {
    CollectionAdminRequest.Create createRequest = CollectionAdminRequest.createCollection(solrCollectionName, null, numShards, numReplicas);
    try {
      createRequest.process(solrClient);
    } catch (SolrServerException | IOException e) {
      throw new StereoSolrException(e);
    }
  }

  public boolean hasAlias(String solrCollectionAlias) {
    try {
      CollectionAdminRequest.ListAliases listAliasesRequest = new CollectionAdminRequest.ListAliases();
      CollectionAdminResponse listAliasesResponse = listAliasesRequest.process(solrClient);
      // The response's "aliases" entry is read as a map whose keys are alias names; only those
      // keys are compared.
      Collection<String> collectionAliases = ((Map<String, String>) listAliasesResponse.getResponse().get("aliases")).keySet();
      return collectionAliases.contains(solrCollectionAlias);
    } catch (IOException | SolrServerException e) {
      throw new StereoSolrException(e);
    }
  }

  public void deleteCollectionsByPrefix(String solrCollectionNamePrefix) {
    try {
      CollectionAdminRequest.ListAliases listAliasesRequest = new CollectionAdminRequest.ListAliases();
      CollectionAdminResponse listAliasesResponse = listAliasesRequest.process(solrClient);
      // Here the same map's values are taken as the collections that aliases point to, so a
      // collection still behind an alias is kept even when it has the prefix.
      Collection<String> aliasedCollections = ((Map<String, String>) listAliasesResponse.getResponse().get("aliases")).values();
      List<String> collections = CollectionAdminRequest.listCollections(solrClient);
      for (String collectionName : collections) {
        // For example, with prefix "idx_", collections idx_a and idx_b, and an alias pointing at
        // idx_b, only idx_a is deleted.
        if (collectionName.startsWith(solrCollectionNamePrefix) && !aliasedCollections.contains(collectionName)) {
          CollectionAdminRequest.deleteCollection(collectionName).process(solrClient);
        }
      }
    } catch (IOException | SolrServerException e) {
      throw new StereoSolrException(e);
    }
  }

  public IndexMetrics indexData(String solrCollectionName, DataProvider dataProvider, int batchSize) {
    // The schema is posted before any document is added, so the weight field and the copy-field
    // target exist when the batches arrive.
    defineSchemaForData(solrCollectionName);
    return performDataIndexing(solrCollectionName, dataProvider, batchSize);
  }

  /**
   * Works in rounds: each pass of the outer loop fills up to NUM_INDEXING_WORKERS batches of at
   * most batchSize values, submits them all, waits for as many completions, logs the running rate
   * and clears the list. With 4 workers, batchSize 500 and 4500 values, the rounds send 2000, then
   * 2000, then one batch of 500.
   */
  private IndexMetrics performDataIndexing(String solrCollectionName, DataProvider dataProvider, int batchSize) {
    // kick off the thread pool
    ExecutorService executorService = Executors.newFixedThreadPool(NUM_INDEXING_WORKERS);
    ExecutorCompletionService<UpdateResponse> completionService = new ExecutorCompletionService<>(executorService);
    List<List<SolrInputDocument>> batches = new ArrayList<>();

    // Counts every value taken from the iterator, including the null or empty ones skipped below,
    // so the reported rate covers skipped values too.
    long numDocsIndexed = 0;
    long docsIndexingTimerStart = System.nanoTime();
    IndexMetrics indexMetrics = new IndexMetrics();
    LOGGER.info("Starting indexing for \"" + solrCollectionName  + "\" with " + NUM_INDEXING_WORKERS + " worker threads");
    // iterate over table values
    ColumnValuesIterator columnValuesIterator = dataProvider.getColumnValuesIterator();
    while (columnValuesIterator.hasNext()) {

      // prepare batches of documents to index
      while (batches.size() < (NUM_INDEXING_WORKERS) && columnValuesIterator.hasNext()) {
        List<SolrInputDocument> buffer = new ArrayList<>(batchSize);
        for (int i = 0; i < batchSize && columnValuesIterator.hasNext(); ++i) {
          ColumnValuesIterator.ColumnValue columnValue = columnValuesIterator.next();
          numDocsIndexed++;
          // A skipped value still uses up one of the batchSize slots, so a batch can hold fewer
          // documents; a batch left with none is not added.
          if (columnValue.value == null || columnValue.value.isEmpty()) { continue; }
          SolrInputDocument doc = new SolrInputDocument();
          // generate uuid instead of id as the same word may appear in multiple columns
          doc.addField("id", columnValue.headerName + UUID.nameUUIDFromBytes(columnValue.value.getBytes()).toString());
          doc.addField(COLUMN_FIELD, columnValue.headerName);
          doc.addField(VALUE_FIELD, columnValue.value);
          // Weight is sent as an atomic "inc" of 1, so each repeat of a value in the same column
          // lands on the same id and raises that document's weight by one instead of adding
          // another document.
          doc.addField(WEIGHT, Collections.singletonMap("inc", 1));
          buffer.add(doc);
        }
        if (!buffer.isEmpty()) { batches.add(buffer);}
      }

      // Records the largest round, which never exceeds NUM_INDEXING_WORKERS.
      if (batches.size() > indexMetrics.maxParallelBatches) {
        indexMetrics.maxParallelBatches = batches.size();
      }

      // perform indexing in parallel
      for (List<SolrInputDocument> batch : batches) {
        // Each task captures its own batch list, and the single solrClient is shared by all worker
        // threads.
        completionService.submit(() -> solrClient.add(solrCollectionName, batch));
      }
      for (int i = 0; i < batches.size(); ++i) {
        try {
          LOGGER.info("Sending request for batch " + i + " of " + batches.size() + ", " + batches.get(i).size() + " documents");
          // take() returns futures in completion order, so this loop waits until as many batches
          // have finished as were submitted.
          UpdateResponse updateResponse = completionService.take().get();
          LOGGER.info("Done request for batch " + (i + 1) + " of " + batches.size());
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (final ExecutionException e) {
          // The first failing batch ends indexing: the pool is stopped, running tasks are sent an
          // interrupt, no commit is made, and the worker's own cause is rethrown.
          executorService.shutdownNow();
          throw new RuntimeException("Exception occurred in worker thread", e.getCause());
        }
      }

      // update indexing status
      long documentIndexingElapsedTime = (System.nanoTime() - docsIndexingTimerStart);
      // Calculate throughput
      long timeElapsedInSeconds = TimeUnit.SECONDS.convert(documentIndexingElapsedTime, TimeUnit.NANOSECONDS);
      indexMetrics.docsIndexedPerSecond = (double) numDocsIndexed / timeElapsedInSeconds;
      LOGGER.info("Documents indexed: " + numDocsIndexed + "\t\t  Rate: " + decimalFormat.format(indexMetrics.docsIndexedPerSecond) + " docs/s");

      // Emptied so that the next round can prepare a full set of batches again.
      batches.clear();
    }
    // Warnings are gathered once, after the iterator has been drained.
    indexMetrics.indexConstructionWarnings.addAll(columnValuesIterator.getWarnings());

    // commit changes
    try {
      // A single commit is made after all rounds. The pool is shut down on both the failure and
      // the success path, and by then every submitted task has been taken.
      solrClient.commit(solrCollectionName);
    } catch (SolrServerException | IOException e) {
      executorService.shutdown();
      throw new StereoSolrException(e);
    }
    executorService.shutdown();
    return indexMetrics;
  }

  private void defineSchemaForData(String solrCollectionName) {
    LOGGER.info("Begin defining schema for index \"" + solrCollectionName + "\"");

    // define column value fields
    AnalyzerDefinition textAnalyzerDefinition = makeAnalyzerDefinition(
        "index",
        "solr.StandardTokenizerFactory",
        Arrays.asList(
            "solr.LowerCaseFilterFactory",
            "solr.EnglishPossessiveFilterFactory",
            "solr.PorterStemFilterFactory"
        )
    );
    // The same analyzer serves index and query time, so search text is lowercased, stripped of
    // English possessives and Porter-stemmed exactly like stored values; "Running" becomes "run"
    // on both sides.
    FieldTypeDefinition textFieldTypeDefinition = makeFieldTypeDefinition(
        TEXT_FIELD_TYPE,
        "solr.TextField",
        textAnalyzerDefinition,
        textAnalyzerDefinition
    );
    SchemaRequest.AddFieldType addTextFieldTypeRequest = new SchemaRequest.AddFieldType(textFieldTypeDefinition);
    // The keyword tokenizer keeps the whole input as one token, so this type matches a value as a
    // whole, lowercased and stemmed, rather than word by word.
    AnalyzerDefinition keywordAnalyzerDefinition = makeAnalyzerDefinition(
        "index",
        "solr.KeywordTokenizerFactory",
        Arrays.asList(
            "solr.LowerCaseFilterFactory",
            "solr.EnglishPossessiveFilterFactory",
            "solr.PorterStemFilterFactory"
        )
    );
    FieldTypeDefinition keywordFieldTypeDefinition = makeFieldTypeDefinition(
        KEYWORD_FIELD_TYPE,
        "solr.TextField",
        keywordAnalyzerDefinition,
        keywordAnalyzerDefinition
    );
    SchemaRequest.AddFieldType addKeywordFieldTypeRequest = new SchemaRequest.AddFieldType(keywordFieldTypeDefinition);

    Map<String, Object> valueSearchFieldAttributes = ImmutableMap.of("stored", "true", "indexed", "true");
    Map<String, Object> columnNameFieldDef = makeFieldDefinition(COLUMN_FIELD, TEXT_FIELD_TYPE, valueSearchFieldAttributes);
    Map<String, Object> columnValueFieldDef = makeFieldDefinition(VALUE_FIELD, TEXT_FIELD_TYPE, valueSearchFieldAttributes);
    // Not stored and filled only through the copy field below, so documents never set it directly.
    Map<String, Object> columnKeywordValueFieldDef = makeFieldDefinition(KEYWORD_VALUE_FIELD, KEYWORD_FIELD_TYPE, ImmutableMap.of("stored", "false", "indexed", "true"));
    // weights are only used for boosting and not for search so stored & indexed are false
    Map<String, Object> weightFieldDef = makeFieldDefinition(WEIGHT, "plong", ImmutableMap.of("stored", "false", "indexed", "false") );

    // Only the first 20 characters of column_value are copied into the keyword field, so a
    // 35-character value is matched as a whole on its first 20 characters alone.
    int maxCharsToCopy = 20;
    SchemaRequest.AddCopyField addCopyFieldRequest = new SchemaRequest.AddCopyField(VALUE_FIELD, Collections.singletonList(KEYWORD_VALUE_FIELD), maxCharsToCopy);

    // define common fields
    SchemaRequest.AddField defineColumnNameRequest = new SchemaRequest.AddField(columnNameFieldDef);
    SchemaRequest.AddField defineColumnValueRequest = new SchemaRequest.AddField(columnValueFieldDef);
    SchemaRequest.AddField defineWeightRequest = new SchemaRequest.AddField(weightFieldDef);
    SchemaRequest.AddField defineColumnKeywordValueRequest = new SchemaRequest.AddField(columnKeywordValueFieldDef);

    // Field types are posted before the fields that name them, and fields before the copy field
    // that joins them. A failure midway leaves the earlier schema changes in place and surfaces as
    // StereoSolrException.
    try {
      addTextFieldTypeRequest.process(solrClient, solrCollectionName);
      addKeywordFieldTypeRequest.process(solrClient, solrCollectionName);
      defineColumnNameRequest.process(solrClient, solrCollectionName);
      defineColumnValueRequest.process(solrClient, solrCollectionName);
      defineWeightRequest.process(solrClient, solrCollectionName);
      defineColumnKeywordValueRequest.process(solrClient, solrCollectionName);
      addCopyFieldRequest.process(solrClient, solrCollectionName);
      solrClient.commit(solrCollectionName);
    } catch (SolrServerException | IOException e) {
      throw new StereoSolrException(e);
    }

    LOGGER.info("Completed defining schema for index \"" + solrCollectionName + "\"");
  }

  public List<Suggestion> suggest(SuggestionQuery suggestionQuery, String solrCollectionName) {
    SolrQuery query = new SolrQuery();
    query.setRequestHandler("/select");
    query.setParam("defType", "edismax");
    query.setParam("boost", WEIGHT);
    // The keyword field gets weight 5 against 1 for the tokenized value field, and the boost
    // parameter multiplies scores by the weight field, so whole-value matches and frequent values
    // rank higher.
    query.setParam("qf", KEYWORD_VALUE_FIELD + "^5", VALUE_FIELD);

    String queryString;
    String valueQuery = suggestionQuery.getValueQuery();
    if (valueQuery == null || valueQuery.trim().isEmpty()) {
      // A blank value query falls back to "*".
      queryString = "*";
    } else {
      String s = ClientUtils.escapeQueryChars(valueQuery);
      // The escaped text is searched both as typed and wrapped in wildcards, so "new york" becomes
      // "new\ york *new\ york*"; the escape keeps the space inside a single term.
      queryString = s + " *" + s + "*";
    }

    query.setParam("q", queryString);

    String columnQuery = null;
    String columnName = suggestionQuery.getColumnName();
    if (columnName != null && !columnName.trim().isEmpty()) {
      // The filter is a quoted phrase on column_name, which uses the tokenized text type, so it
      // matches analyzed words rather than exact strings; as an fq it does not change scores.
      columnQuery = "column_name:\"" + ClientUtils.escapeQueryChars(columnName) + "\"";
    }

    if (columnQuery != null) {
      query.setParam("fq", columnQuery);
    }
    query.setParam("rows", Integer.toString(suggestionQuery.getLimit()));

    QueryResponse response = query(solrCollectionName, query);
    if (response == null) { return Collections.emptyList(); }
    // Each hit becomes Suggestion(column, value, weight), with the casts expecting a single String
    // for each text field and a Long weight.
    return response.getResults().stream()
        .map(solrDocument -> new Suggestion((String) solrDocument.get(COLUMN_FIELD), (String) solrDocument.get(VALUE_FIELD), (Long) solrDocument.get(WEIGHT)))
        .collect(Collectors.toList());
  }
}

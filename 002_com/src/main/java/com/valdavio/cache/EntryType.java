package com.valdavio.cache;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the allowed cache entry types. Callers pass the string values, not the field names, and
 * the stats are keyed on those values.
 */
public class EntryType {
  /**
   * Entry type for various model-related cache entries
   */
  public static final String MODEL = "model";
  public static final String MODEL_NAV = "model_nav";
  public static final String MODEL_METADATA = "model_metadata";
  public static final String ARAGONITE_MODEL = "aragonite_model";
  
  /**
   * Entry type for query results.
   */
  public static final String JSON_RESULTS = "json_results";
  
  /**
   * Entry type for SQL queries.
   */
  public static final String QUERY = "query";
  public static final String SCHEMA = "schema";
  public static final String SCHEMA_TABLES = "schema_tables";
  public static final String HT_QUERY = "ht_query";
  
  /**
   * Entry type for parsed LookML
   */
  public static final String PARSED_LOOKML = "parsed_lookml";
  
  /**
   * Entry type for user attributes used
   */
  public static final String USER_ATTRIBUTES_USED = "user_attributes_used";
  
  /**
   * Entry type for suggest queries
   */
  public static final String SUGGEST = "suggest";
  
  /**
   * Entry type for dashboard filter fields
   */
  public static final String DASHBOARD_FILTER_FIELD = "dashboard_filter_field";
  
  /**
   * Entry type for raw mail job content
   */
  public static final String MAIL_JOB_RAW = "mail_job_raw";
  
  /**
   * Entry type for lint results
   */
  public static final String LINT = "lint";
  
  /**
   * Entry type for stories
   */
  public static final String STORY = "story";
  
  /**
   * Entry type for scheduled job results
   */
  public static final String SCHEDULED_JOB_RESULTS = "scheduled_job_results";
  
  /**
   * Entry type for vector thumbnails.
   */
  public static final String VECTOR_THUMBNAIL = "vector_thumbnail";
  
  /**
   * Entry type for tracing data.
   */
  public static final String TRACING = "tracing";
  
  /**
   * Entry type for test
   */
  public static final String TEST = "test";
  
  /**
   * Entry type for the renderer.
   */
  public static final String RENDERER = "renderer";
  
  // Entry types for rendered output formats
  public static final String PNG = "png";
  
  public static final String JPG = "jpg";
  
  public static final String TXT = "txt";
  
  public static final String XLSX = "xlsx";
  
  public static final String CSV = "csv";
  
  public static final String JSON = "json";
  
  public static final String HTML = "html";
  
  public static final String MD = "md";
  
  public static final String IQY = "iqy";
  
  public static final String GSXML = "gsxml";
  
  public static final String PDF = "pdf";
  
  /**
   * Entry type for maestro values
   */
  public static final String MAESTRO_VALUE = "maestro_value";
  
  /**
   * Entry type for internal data
   */
  public static final String INTERNAL_DATA = "internal_data";
  
  /**
   * Entry type for task tracker internal data
   */
  public static final String TASK_TRACKER = "task_tracker";
  
  /**
   * Entry type for preassembled alert render data
   */
  public static final String ALERT_PREASSEMBLED_RENDER_DATA = "alert_preassembled_render_data";
  
  /**
   * Declared after the constants and before the static block, so it already exists when the block
   * fills it.
   */
  private static final ConcurrentHashMap<String, Boolean> _allowed_entry_types = new
      ConcurrentHashMap<>(32, 0.9f, 1);
  
  // Every String constant declared above is registered as an allowed entry type
  static {
    // A new static String constant is registered automatically. It needs a case in isCompressed
    // only if it should report true.
    Field[] fields = EntryType.class.getDeclaredFields();
    for (Field f : fields) {
      try {
        // True for any field type that a String can be assigned to, which covers the constants.
        // The map field itself fails this test.
        if (f.getType().isAssignableFrom(String.class)) {
          f.setAccessible(true);
          Object value = f.get(null);
          // The value becomes the key, so two constants with the same string register a single
          // type.
          EntryType._allowed_entry_types.put(value.toString(), true);
        }
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Keys are returned in hash order, not declaration order.
   */
  public static Enumeration<String> all() {
    return EntryType._allowed_entry_types.keys();
  }
  
  public static boolean isAllowed(String entry_type) {
    return EntryType._allowed_entry_types.containsKey(entry_type);
  }
  
  /**
   * Only PDF, PNG and JPG return true. Types without a case, such as INTERNAL_DATA and
   * ALERT_PREASSEMBLED_RENDER_DATA, fall through to false. A null argument throws
   * NullPointerException from the string switch.
   */
  public static boolean isCompressed(String entry_type) {
    switch (entry_type) {
      case QUERY:
      case SCHEMA:
      case SCHEMA_TABLES:
      case JSON_RESULTS:
      case MODEL:
      case MODEL_METADATA:
      case ARAGONITE_MODEL:
      case MODEL_NAV:
      case HT_QUERY:
      case PARSED_LOOKML:
      case SUGGEST:
      case DASHBOARD_FILTER_FIELD:
      case MAIL_JOB_RAW:
      case LINT:
      case STORY:
      case SCHEDULED_JOB_RESULTS:
      case TRACING:
      case RENDERER:
      case USER_ATTRIBUTES_USED:
      case MAESTRO_VALUE:
      case VECTOR_THUMBNAIL:
      case TXT:
      case XLSX:
      case CSV:
      case JSON:
      case HTML:
      case MD:
      case IQY:
      case GSXML:
      case TASK_TRACKER:
      case TEST:
        return false;
      case PDF:
      case PNG:
      case JPG:
        return true;
    }
    
    return false;
  }
}

/*
 * Unchecked wrapper for Solr client failures; only the cause-taking constructor is public, and it
 * attaches a fixed message to the wrapped cause.
 */
package com.valdavio.stereo.solr;

public class StereoSolrException extends RuntimeException {

  private StereoSolrException() {
  }

  private StereoSolrException(String message) {
    super(message);
  }

  private StereoSolrException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  private StereoSolrException(String message, Throwable cause) {
    super(message, cause);
  }

  public  StereoSolrException(Throwable cause) {
    this("Solr error (should this be handled somehow?)", cause);
  }
}

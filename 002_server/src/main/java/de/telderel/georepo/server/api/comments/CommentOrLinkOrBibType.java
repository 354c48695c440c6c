/*
 * Names the three kinds of text attached to features, such as bibliography entries.
 */
package de.telderel.georepo.server.api.comments;

public enum CommentOrLinkOrBibType {

  COMMENT, WEBLINK, BIBLIOGRAPHY;
  
}

/*
 * Pairs a namespace prefix with its URI; ordering compares prefixes only, so the default, empty
 * prefix sorts first.
 */
package de.garvovio.ebics.schema;

public class NamespaceDecl implements Comparable<NamespaceDecl> {
  public final String prefix;
  public final String uri;

  public NamespaceDecl(String prefix, String uri) {
    this.prefix = prefix;
    this.uri = uri;
  }

  public int compareTo(NamespaceDecl other) {
    return prefix.compareTo(other.prefix);
  }
}

package de.garvovio.ebics.schema;

import java.io.UnsupportedEncodingException;

/**
 * This class is only introduced to distinguish elements that are always root elements in an EBICS XML file.
 */
public abstract class EbicsRootElement extends EbicsElement {
  
  private static final long serialVersionUID = 1L;
  
  protected EbicsRootElement() {
  }
  
  /** 
   * Adds various namespace declarations to be added to the prefixes and namespace map in the {@link EbicsPrintStream}, so elements in the 
   * namespaces (other than the default namespace) can be referenced.
   * 
   * @param ps
   */
  protected abstract void addNamespaceDecls(EbicsPrintStream ps);

  @Override
  public String toString() {
    try {
      // Prints the whole element, including its namespace declarations, and decodes the bytes as
      // UTF-8.
      return new String(EbicsPrintStream.toByteArray(this), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}

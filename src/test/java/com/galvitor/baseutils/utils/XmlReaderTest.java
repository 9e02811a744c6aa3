/*
 * Loads ssl-server.xml through XmlReader and prints its ssl.server.truststore.type value. A failed
 * load is only printed, so it does not fail the test.
 */
package com.galvitor.baseutils.utils;

import org.junit.Test;

public class XmlReaderTest {
  @Test
  public void testGetValue() {
    XmlReader xmlReader = null;
    try {
      xmlReader = new XmlReader("ssl-server.xml");
    } catch (Exception e) {
      System.out.println("Exception reading the configuration file ssl-server.xml");
    }
    if (xmlReader != null) {
      System.out.println(xmlReader.getValue("ssl.server.truststore.type"));
    }
  }

}

package com.galvitor.baseutils.utils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the properties of a Hadoop-style configuration file in the home's conf folder:
 * {@code <configuration><property><name/><value/></property>...}.
 */
public class XmlReader {
  private final Map<String, String> properties = new HashMap<>();

  public XmlReader(String fileName) throws Exception {
    File file = new File(CLDBRpcCommonUtils.getMaprHome(), "conf/" + fileName);
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
        .getElementsByTagName("property");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element property = (Element) nodes.item(i);
      NodeList names = property.getElementsByTagName("name");
      NodeList values = property.getElementsByTagName("value");
      if (names.getLength() > 0 && values.getLength() > 0) {
        properties.put(names.item(0).getTextContent().trim(), values.item(0).getTextContent().trim());
      }
    }
  }

  /** The property's value, or null when the file does not set it. */
  public String getValue(String name) {
    return properties.get(name);
  }
}

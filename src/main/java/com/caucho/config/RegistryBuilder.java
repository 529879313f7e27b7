/*
 * Parses XML from the stream and, for each child element of the root, calls the bean's
 * one-argument public setter whose name is built from the element name. The setter gets the
 * element's trimmed text, converted to int or long when the parameter is one of those and passed
 * as a String otherwise.
 */
package com.caucho.config;

import com.caucho.vfs.ReadStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.Method;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Configures a bean from XML: each child element of the root calls the
 * bean's setter named for it, so server-count calls setServerCount.
 */
public class RegistryBuilder {
  public void configure(Object bean, ReadStream in)
    throws Exception
  {
    Element root = DocumentBuilderFactory.newInstance()
      .newDocumentBuilder().parse(in).getDocumentElement();

    // Only element children count; whitespace text and comments between them are skipped.
    for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element)
        setProperty(bean, node.getNodeName(), node.getTextContent().trim());
    }
  }

  private void setProperty(Object bean, String name, String text)
    throws Exception
  {
    StringBuilder setter = new StringBuilder("set");

    // Each dash-separated part is capitalised, so server-count gives setServerCount; empty parts
    // from doubled or edge dashes add nothing.
    for (String part : name.split("-")) {
      if (! part.isEmpty())
        setter.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
    }

    for (Method method : bean.getClass().getMethods()) {
      if (method.getName().equals(setter.toString())
          && method.getParameterTypes().length == 1) {
        Class<?> type = method.getParameterTypes()[0];

        // Non-numeric text for an int or long setter throws NumberFormatException from the parse.
        if (type == int.class)
          method.invoke(bean, Integer.parseInt(text));
        else if (type == long.class)
          method.invoke(bean, Long.parseLong(text));
        else
          method.invoke(bean, text);

        return;
      }
    }

    // An element with no matching setter ends configuration with an exception; setters already
    // called keep their effect.
    throw new NoSuchMethodException("no setter for <" + name + "> in "
                                    + bean.getClass().getName());
  }
}

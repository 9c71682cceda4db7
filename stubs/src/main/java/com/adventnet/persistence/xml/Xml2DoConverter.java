// Stand-in for the host's persistence layer: reads an XML data file into rows: each element under the root is a row of
// the table that its name names, and its attributes are the row's columns.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Xml2DoConverter {

    private Xml2DoConverter() {
    }

    public static DataObject transform(URL url) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataObject dataObject = new DataObject();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Row row = new Row(((Element) n).getTagName());
                NamedNodeMap attributes = n.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    row.set(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                }
                dataObject.addRow(row);
            }
        }
        return dataObject;
    }
}

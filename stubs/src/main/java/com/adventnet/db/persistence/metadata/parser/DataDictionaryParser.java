// Stand-in for the host's persistence layer: reads a data-dictionary XML file of this stand-in's own plain format:
// <data-dictionary name="Server">
//   <table name="T" template="false">
//     <column name="ID" data-type="BIGINT" nullable="false"/> <column name="NAME" data-type="CHAR" max-size="100"/>
//     <primary-key name="T_PK" columns="ID"/>
//     <foreign-key name="T_FK" reference-table="M" columns="MID" reference-columns="ID" on-delete="CASCADE"/>
//     <unique-key name="T_UK" columns="NAME"/> <index name="T_IDX" columns="NAME"/>
//   </table>
// </data-dictionary>
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.NamedColumns;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class DataDictionaryParser {

    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        DataDictionary dd = new DataDictionary(root.getAttribute("name"));
        for (Element tableElement : children(root)) {
            TableDefinition table = new TableDefinition();
            table.setTableName(tableElement.getAttribute("name"));
            table.setTemplate(Boolean.parseBoolean(tableElement.getAttribute("template")));
            for (Element e : children(tableElement)) {
                String name = e.getAttribute("name");
                String[] columns = e.getAttribute("columns").split("\\s*,\\s*");
                switch (e.getTagName()) {
                    case "column":
                        ColumnDefinition column = column(name);
                        column.setDataType(e.getAttribute("data-type"));
                        if (e.hasAttribute("max-size")) {
                            column.setMaxLength(Integer.parseInt(e.getAttribute("max-size")));
                        }
                        column.setNullable(!"false".equals(e.getAttribute("nullable")));
                        table.addColumnDefinition(column);
                        break;
                    case "primary-key":
                        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                        pk.setName(name);
                        for (String c : columns) {
                            pk.addColumnName(c);
                        }
                        table.setPrimaryKey(pk);
                        break;
                    case "foreign-key":
                        ForeignKeyDefinition fk = new ForeignKeyDefinition();
                        fk.setName(name);
                        fk.setMasterTableName(e.getAttribute("reference-table"));
                        fk.setSlaveTableName(table.getTableName());
                        String rule = e.getAttribute("on-delete").replace('-', ' ');
                        fk.setConstraints(rule.equalsIgnoreCase("CASCADE") ? 1 : rule.equalsIgnoreCase("SET NULL") ? 2 : rule.equalsIgnoreCase("SET DEFAULT") ? 3 : 0);
                        String[] referenced = e.getAttribute("reference-columns").split("\\s*,\\s*");
                        for (int i = 0; i < columns.length; i++) {
                            ForeignKeyColumnDefinition pair = new ForeignKeyColumnDefinition();
                            ColumnDefinition local = table.getColumnDefinitionByName(columns[i]);
                            pair.setLocalColumnDefinition(local != null ? local : column(columns[i]));
                            pair.setReferencedColumnDefinition(column(referenced[i]));
                            fk.addForeignKeyColumns(pair);
                        }
                        table.addForeignKey(fk);
                        break;
                    case "unique-key":
                        table.addUniqueKey(named(new UniqueKeyDefinition(), name, columns));
                        break;
                    case "index":
                        table.addIndex(named(new IndexDefinition(), name, columns));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown element <" + e.getTagName() + "> in " + url);
                }
            }
            dd.addTableDefinition(table);
        }
        return dd;
    }

    private static <T extends NamedColumns> T named(T key, String name, String[] columns) {
        key.setName(name);
        for (String c : columns) {
            key.addColumn(c);
        }
        return key;
    }

    private static ColumnDefinition column(String name) {
        ColumnDefinition column = new ColumnDefinition();
        column.setColumnName(name);
        return column;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}

// Stand-in for the host's persistence layer: the table details (TD) that the persistence layer holds.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MetaDataUtil {

    private static final Set<String> MODULE_NAMES = new LinkedHashSet<>();
    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<>();

    private MetaDataUtil() {
    }

    public static synchronized void addDataDictionaryConfiguration(DataDictionary dd) {
        MODULE_NAMES.add(dd.getName());
        for (TableDefinition table : dd.getTableDefinitions()) {
            TABLES.put(table.getTableName().toLowerCase(), table);
        }
    }

    public static synchronized List<TableDefinition> getTableDefinitions() {
        return new ArrayList<>(TABLES.values());
    }

    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        return TABLES.get(tableName.toLowerCase());
    }

    public static synchronized Set<String> getAllModuleNames() {
        return new LinkedHashSet<>(MODULE_NAMES);
    }
}

// Stand-in for the host's persistence layer: a table's index.
package com.adventnet.db.persistence.metadata;

public class IndexDefinition extends NamedColumns {

    IndexDefinition copy() {
        return copyInto(new IndexDefinition());
    }
}

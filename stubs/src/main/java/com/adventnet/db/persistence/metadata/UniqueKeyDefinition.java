// Stand-in for the host's persistence layer: a table's unique key.
package com.adventnet.db.persistence.metadata;

public class UniqueKeyDefinition extends NamedColumns {

    UniqueKeyDefinition copy() {
        return copyInto(new UniqueKeyDefinition());
    }
}

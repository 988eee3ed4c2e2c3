/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb;

import com.inductiveautomation.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

public class SchemaUpdater {
    private final PersistenceInterface persistence;

    public SchemaUpdater(PersistenceInterface persistence) {
        this.persistence = persistence;
    }

    public void updatePersistentRecords(RecordMeta<?>... metas) {
        for (RecordMeta<?> meta : metas) {
            persistence.createTable(meta);
        }
    }
}

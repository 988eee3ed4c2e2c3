/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

public class RecordMeta<T> {
    private final Class<T> recordClass;
    private final String tableName;

    public RecordMeta(Class<T> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public Class<T> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }
}

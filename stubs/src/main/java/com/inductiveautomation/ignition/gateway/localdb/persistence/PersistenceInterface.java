/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SQuery;

/** The gateway's internal record store, kept in memory: one list of records per record type. */
public class PersistenceInterface {
    private final Map<RecordMeta<?>, List<PersistentRecord>> tables = new ConcurrentHashMap<>();

    public void createTable(RecordMeta<?> meta) {
        tables.computeIfAbsent(meta, m -> new CopyOnWriteArrayList<>());
    }

    public <T> T createNew(RecordMeta<T> meta) throws Exception {
        return meta.getRecordClass().getDeclaredConstructor().newInstance();
    }

    /**
     * Gives the first row, ignoring the query's conditions, which the gateway applies.
     */
    @SuppressWarnings("unchecked")
    public <T> T queryOne(SQuery<T> query) {
        List<PersistentRecord> rows = table(query.getMeta());
        return rows.isEmpty() ? null : (T) rows.get(0);
    }

    public void save(PersistentRecord record) {
        List<PersistentRecord> rows = table(record.getMeta());
        if (!rows.contains(record)) {
            rows.add(record);
        }
    }

    private List<PersistentRecord> table(RecordMeta<?> meta) {
        List<PersistentRecord> rows = tables.get(meta);
        if (rows == null) {
            throw new IllegalStateException("no such table: " + meta.getTableName());
        }
        return rows;
    }
}

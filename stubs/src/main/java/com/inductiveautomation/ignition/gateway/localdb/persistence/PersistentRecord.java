/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PersistentRecord {
    private final Map<Field<?>, Object> values = new ConcurrentHashMap<>();

    public abstract RecordMeta<?> getMeta();

    public String getString(StringField field) {
        return read(field);
    }

    public void setString(StringField field, String value) {
        write(field, value);
    }

    public boolean getBoolean(BooleanField field) {
        Boolean value = read(field);
        return value != null && value;
    }

    public void setBoolean(BooleanField field, boolean value) {
        write(field, value);
    }

    public long getLong(LongField field) {
        Long value = read(field);
        return value != null ? value : 0L;
    }

    public void setLong(LongField field, long value) {
        write(field, value);
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Field<T> field) {
        Object value = values.get(field);
        return value != null ? (T) value : field.getDefault();
    }

    private <T> void write(Field<T> field, T value) {
        if (value == null) {
            values.remove(field);
        } else {
            values.put(field, value);
        }
    }
}

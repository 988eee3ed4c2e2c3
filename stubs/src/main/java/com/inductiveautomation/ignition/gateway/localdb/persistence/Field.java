/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

/** A column of a record type, with the value an unset column reads as. */
public abstract class Field<T> {
    private T defaultValue;

    protected Field(RecordMeta<?> meta, String name) {
    }

    @SuppressWarnings("unchecked")
    protected <F extends Field<T>> F withDefault(T value) {
        this.defaultValue = value;
        return (F) this;
    }

    public T getDefault() {
        return defaultValue;
    }
}

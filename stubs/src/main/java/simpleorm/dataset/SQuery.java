/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package simpleorm.dataset;

import com.inductiveautomation.ignition.gateway.localdb.persistence.RecordMeta;

/** A query over all records of one type; the stand-in keeps them in id order. */
public class SQuery<T> {
    private final RecordMeta<T> meta;

    public SQuery(RecordMeta<T> meta) {
        this.meta = meta;
    }

    public RecordMeta<T> getMeta() {
        return meta;
    }

    /**
     * The field is ignored and the same query comes back, whereas SimpleORM's query adds an
     * ascending sort on that field.
     */
    public SQuery<T> ascending(Object field) {
        return this;
    }
}

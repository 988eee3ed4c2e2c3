/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class LongField extends Field<Long> {
    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name);
    }

    public LongField setDefault(Long value) {
        return withDefault(value);
    }
}

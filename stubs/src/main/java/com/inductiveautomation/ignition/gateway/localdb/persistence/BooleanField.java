/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class BooleanField extends Field<Boolean> {
    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name);
    }

    public BooleanField setDefault(Boolean value) {
        return withDefault(value);
    }
}

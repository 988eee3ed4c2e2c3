/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class StringField extends Field<String> {
    public StringField(RecordMeta<?> meta, String name, int length, SFieldFlags... flags) {
        super(meta, name);
    }

    public StringField setDefault(String value) {
        return withDefault(value);
    }
}

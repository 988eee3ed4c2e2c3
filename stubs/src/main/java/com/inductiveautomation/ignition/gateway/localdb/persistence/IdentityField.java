/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.localdb.persistence;

public class IdentityField extends Field<Long> {
    public IdentityField(RecordMeta<?> meta) {
        super(meta, "id");
    }
}

/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.user;

public enum UserSourceEditCapability {
    EDIT_USER_META
}

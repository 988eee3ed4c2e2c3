/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package simpleorm.dataset;

public enum SFieldFlags {
    SMANDATORY
}

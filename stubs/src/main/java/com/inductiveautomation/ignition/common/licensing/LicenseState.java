/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.common.licensing;

/** The licence state a module is started with; the stand-in only ever starts in trial. */
public class LicenseState {
    private final boolean trial;

    public LicenseState(boolean trial) {
        this.trial = trial;
    }

    public boolean isTrial() {
        return trial;
    }
}

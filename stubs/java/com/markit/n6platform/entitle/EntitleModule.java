// Stand-in for the platform's entitlement module: it binds nothing (see README, "Stand-ins").
package com.markit.n6platform.entitle;

import com.markit.n6platform.server.core.config.N6Module;

public class EntitleModule extends N6Module {

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void configureBindings() {
        // Entitlements are not checked by the stand-in.
    }

    @Override
    public String getName() {
        return "Entitle";
    }

    public static class Builder {
        public Builder withUserXS() {
            return this;
        }

        public Builder bindRestClientToEntitlementDataProvider() {
            return this;
        }

        public EntitleModule build() {
            return new EntitleModule();
        }
    }
}

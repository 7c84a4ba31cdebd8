// Stand-in for the cloud platform's module (see README, "Stand-ins").
package com.markit.n6platform.cloud;

import com.markit.n6platform.cloud.meta.MetaDataProvider;
import com.markit.n6platform.server.core.config.N6Module;

public class CloudModule extends N6Module {

    @Override
    public void configureBindings() {
        bind(MetaDataProvider.class);
    }

    @Override
    public String getName() {
        return "Cloud";
    }
}

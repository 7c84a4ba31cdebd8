// Stand-in for the platform's REST client of the data API (see README, "Stand-ins").
package com.markit.n6platform.restclient;

import com.markit.n6platform.restclient.wrapper.ApiRetrievalClient;
import com.markit.n6platform.server.core.config.N6Module;

public class RestClientModule extends N6Module {

    @Override
    public void configureBindings() {
        bind(ApiRetrievalClient.class);
    }

    @Override
    public String getName() {
        return "RestClient";
    }
}

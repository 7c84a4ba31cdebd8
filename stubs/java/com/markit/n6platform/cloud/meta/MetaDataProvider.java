// Stand-in for the cloud platform's node metadata: read from the environment (see README, "Stand-ins").
package com.markit.n6platform.cloud.meta;

import com.google.inject.Singleton;

/**
 * Each metadata value is the environment variable of the same name; null when unset.
 */
@Singleton
public class MetaDataProvider {

    public String getMetaData(MetaData metaData) {
        return System.getenv(metaData.name());
    }
}

// Stand-in for the cloud platform's node metadata names (see README, "Stand-ins").
package com.markit.n6platform.cloud.meta;

public enum MetaData {
    CLOUD_STATUS_NODE, DEPLOYMENT_ENV, DEPLOYMENT_DOMAIN
}

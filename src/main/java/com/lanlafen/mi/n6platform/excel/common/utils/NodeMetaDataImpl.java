/*
 * Guice singleton for deployment facts. The first-node check reads cloud status from the metadata
 * provider: a missing value gives false, and non-numeric text throws. getMetaData reads a process
 * environment variable instead.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.cloud.meta.MetaData;
import com.markit.n6platform.cloud.meta.MetaDataProvider;

@Singleton
public class NodeMetaDataImpl implements NodeMetaData {

  private final MetaDataProvider provider;

  @Inject
  public NodeMetaDataImpl(MetaDataProvider provider) {
    this.provider = provider;
  }

  @Override
  public boolean isThisFirstNode() {
    return provider.getMetaData(MetaData.CLOUD_STATUS_NODE) != null && Integer.parseInt(provider.getMetaData(MetaData.CLOUD_STATUS_NODE)) == 1;
  }

  @Override
  public String getMetaData(String envVar) {
    return System.getenv(envVar);
  }
}

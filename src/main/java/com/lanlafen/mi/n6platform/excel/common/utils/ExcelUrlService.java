/*
 * Guice singleton that also exposes itself through a static accessor, which is set in the
 * constructor and returns null until Guice has built it. It composes the add-in host name from the
 * deployment environment and domain metadata, which needs the provider setter to have run first.
 * The port is fixed at 443.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.markit.n6platform.cloud.meta.MetaData;
import com.markit.n6platform.cloud.meta.MetaDataProvider;

@Singleton
public class ExcelUrlService {

  private static ExcelUrlService INSTANCE;
  private MetaDataProvider awsMetaDataTagProvider;

  @Inject
  public ExcelUrlService() {
    INSTANCE = this;
  }

  @Inject
  public void setAwsMetaDataTagProvider(MetaDataProvider awsMetaDataTagProvider) {
    this.awsMetaDataTagProvider = awsMetaDataTagProvider;
  }

  public static ExcelUrlService get() {
    return INSTANCE;
  }

  public String getDns() {
    return UrlHelper.buildDns(awsMetaDataTagProvider.getMetaData(MetaData.DEPLOYMENT_ENV), awsMetaDataTagProvider.getMetaData(MetaData.DEPLOYMENT_DOMAIN));
  }

  public int getPort() {
    return 443;
  }
}

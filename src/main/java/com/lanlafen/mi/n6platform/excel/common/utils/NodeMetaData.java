package com.lanlafen.mi.n6platform.excel.common.utils;

import com.google.inject.ImplementedBy;

/**
 * Guice uses NodeMetaDataImpl unless another binding is given.
 */
@ImplementedBy(NodeMetaDataImpl.class)
public interface NodeMetaData {
  /* Checks if this worker is the first node of the deployment. */
  boolean isThisFirstNode();

  /* Get meta-data related to the deployments. */
  String getMetaData(String envVar);
}

/*
 * Supplies JAX-RS with a single Jackson ObjectMapper. It is built once when the provider is
 * created, skips unknown JSON fields when reading, leaves null fields out when writing, and has
 * the Java time, parameter-name and JDK 8 modules registered.
 */
package com.lanlafen.mi.n6platform.excel.restserver;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

/**
 * A provider for an ObjectMapper configured with the application's default settings.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

  private final ObjectMapper objectMapper = createDefaultMapper();

  /**
   * The type argument is ignored, so every class the runtime serializes shares this one mapper and
   * its settings.
   */
  @Override
  public ObjectMapper getContext(Class<?> type) {
    return objectMapper;
  }

  private static ObjectMapper createDefaultMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    objectMapper.findAndRegisterModules();
    objectMapper.registerModules(new JavaTimeModule(), new ParameterNamesModule(), new Jdk8Module());
    return objectMapper;
  }
}

/*
 * Wraps an existing string-keyed map so that String lookups ignore case, by looking each
 * lowercased key up in an index built once in the constructor and then reading the delegate under
 * its actual key. The index is not refreshed, so keys added to the delegate later are not found by
 * String lookups. When two keys differ only in case, the one iterated last wins. Iteration and
 * size come straight from the delegate's entries.
 */
package com.lanlafen.mi.n6platform.excel.common.utils;

import jakarta.annotation.Nonnull;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CaseInsensitiveMap extends AbstractMap<String, Object> {
  private final Map<String, Object> delegate;
  private final Map<String, String> lowerToActual;

  public CaseInsensitiveMap(final Map<String, Object> delegate) {
    this.delegate = delegate;
    // Pre-build an index: lowercase key -> original key
    this.lowerToActual = new HashMap<>(delegate.size() * 2);
    delegate.keySet().forEach(k -> lowerToActual.put(k.toLowerCase(Locale.ROOT), k));
  }

  @Override
  public Object get(final Object key) {
    if (key instanceof final String s) {
      final String actual = lowerToActual.get(s.toLowerCase(Locale.ROOT));
      return actual != null ? delegate.get(actual) : null;
    }
    return delegate.get(key); // fallback for non-String keys
  }

  @Override
  public Object getOrDefault(Object key, Object defaultValue) {
    if (key instanceof String s) {
      final String actual = lowerToActual.get(s.toLowerCase(Locale.ROOT));
      if (actual == null) return defaultValue;
      final Object val = delegate.get(actual);
      return val != null ? val : defaultValue; // keep "null -> default" semantics
    }
    return delegate.getOrDefault(key, defaultValue);
  }

  @Override
  public boolean containsKey(final Object key) {
    if (key instanceof String s) {
      // Only the index is consulted, so this answers for the keys the delegate had at construction
      // time.
      return lowerToActual.containsKey(s.toLowerCase(Locale.ROOT));
    }
    return delegate.containsKey(key);
  }

  @Nonnull
  @Override
  public Set<Entry<String, Object>> entrySet() {
    // AbstractMap builds size, keySet and values from this view, so they show the delegate's
    // original-case keys.
    return this.delegate.entrySet();
  }
}

/*
 * A panel that can be enabled and exposes a key and a dependent key.
 */
package com.solvenix.support;

public interface DependentKeyPanel extends  AttrNamespace {
  void setEnabled(boolean b);
  String getKeyOrResId();
  String getDependentKey();

}

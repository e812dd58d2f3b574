package com.solvenix.support;

/**
 * Package-private, so code outside com.solvenix.support reaches these methods only through
 * DependentController.
 */
interface DependentViewController {
  void setEnabled(boolean enable);

  void setDependentsEnabled(boolean enable);

}

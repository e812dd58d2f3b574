/*
 * Declares a keyed controller that holds DependentKeyPanel dependents and can report or switch
 * their enabled state.
 */
package com.solvenix.support;

import java.util.List;

public interface DependentController extends DependentViewController {

  boolean areDependentsEnabled();
  void addDependent(DependentKeyPanel dependent);
  List<DependentKeyPanel> getDependents();

  String getKey();



}

/*
 * Callbacks through which the bundle views report a row tap and a successful add.
 */
package com.obdetro.react.devsupport.view;

public interface DevJsBundlerHandler {

  void onItemHybridIdClick(Integer index);

  void onBackFromView();

  void onAddHybridId();
}

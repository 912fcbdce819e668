/*
 * Hilt entry point in the fragment component through which the component injects the fields of
 * MOLAdvertFragment.
 */
package com.obnomex.epaper.reader;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = MOLAdvertFragment.class
)
public interface MOLAdvertFragment_GeneratedInjector {
  void injectMOLAdvertFragment(MOLAdvertFragment mOLAdvertFragment);
}

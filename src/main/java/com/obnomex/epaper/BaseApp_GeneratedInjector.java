/*
 * Lets the singleton component inject BaseApp; DaggerBaseApp_HiltComponents_SingletonC implements
 * this with an empty injectBaseApp.
 */
package com.obnomex.epaper;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = BaseApp.class
)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface BaseApp_GeneratedInjector {
  void injectBaseApp(BaseApp baseApp);
}

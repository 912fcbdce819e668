/*
 * A Dagger factory for a controller with no dependencies: get and newInstance build a new
 * MOLAdvertsController on every call. The scope metadata marks the binding as activity-retained,
 * so the caching of one instance is handled outside this factory.
 */
package com.obnomex.epaper.reader;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata(
    "dagger.hilt.android.scopes.ActivityRetainedScoped"
)
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MOLAdvertsController_Factory implements Factory<MOLAdvertsController> {
  @Override
  public MOLAdvertsController get() {
    return newInstance();
  }

  public static MOLAdvertsController_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MOLAdvertsController newInstance() {
    return new MOLAdvertsController();
  }

  // The holder class is initialised on the first create() call, giving one shared factory with
  // thread-safe lazy creation from JVM class initialisation.
  private static final class InstanceHolder {
    static final MOLAdvertsController_Factory INSTANCE = new MOLAdvertsController_Factory();
  }
}

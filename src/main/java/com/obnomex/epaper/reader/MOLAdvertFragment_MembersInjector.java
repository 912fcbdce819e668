/*
 * Dagger members injector that fills MOLAdvertFragment's controller field. injectMembers asks the
 * provider for a controller on each call and hands it to the static setter, which the generated
 * component can also call directly.
 */
package com.obnomex.epaper.reader;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MOLAdvertFragment_MembersInjector implements MembersInjector<MOLAdvertFragment> {
  private final Provider<MOLAdvertsController> molAdvertsControllerProvider;

  public MOLAdvertFragment_MembersInjector(
      Provider<MOLAdvertsController> molAdvertsControllerProvider) {
    this.molAdvertsControllerProvider = molAdvertsControllerProvider;
  }

  public static MembersInjector<MOLAdvertFragment> create(
      Provider<MOLAdvertsController> molAdvertsControllerProvider) {
    return new MOLAdvertFragment_MembersInjector(molAdvertsControllerProvider);
  }

  @Override
  public void injectMembers(MOLAdvertFragment instance) {
    // Whether each call gets a new or a shared controller is decided by the provider's binding
    // scope, not here.
    injectMolAdvertsController(instance, molAdvertsControllerProvider.get());
  }

  @InjectedFieldSignature("com.obnomex.epaper.reader.MOLAdvertFragment.molAdvertsController")
  public static void injectMolAdvertsController(MOLAdvertFragment instance,
      MOLAdvertsController molAdvertsController) {
    // A direct field assignment, so the field must be visible to this class in the same package.
    instance.molAdvertsController = molAdvertsController;
  }
}

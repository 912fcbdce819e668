/*
 * Sets the adverts controller field of a PdfReaderActivity from a Dagger provider. create wraps
 * the provider, and injectMembers takes one controller from it and assigns it through the static
 * field setter.
 */
package com.obnomex.pdf;

import com.obnomex.epaper.reader.MOLAdvertsController;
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
public final class PdfReaderActivity_MembersInjector implements MembersInjector<PdfReaderActivity> {
  private final Provider<MOLAdvertsController> mAdvertsControllerProvider;

  public PdfReaderActivity_MembersInjector(
      Provider<MOLAdvertsController> mAdvertsControllerProvider) {
    this.mAdvertsControllerProvider = mAdvertsControllerProvider;
  }

  public static MembersInjector<PdfReaderActivity> create(
      Provider<MOLAdvertsController> mAdvertsControllerProvider) {
    return new PdfReaderActivity_MembersInjector(mAdvertsControllerProvider);
  }

  @Override
  public void injectMembers(PdfReaderActivity instance) {
    // Asks the provider on every injection rather than once at construction, so each activity gets
    // whatever the binding supplies at that moment.
    injectMAdvertsController(instance, mAdvertsControllerProvider.get());
  }

  @InjectedFieldSignature("com.obnomex.pdf.PdfReaderActivity.mAdvertsController")
  public static void injectMAdvertsController(PdfReaderActivity instance,
      MOLAdvertsController mAdvertsController) {
    // Writes the field directly, so it must stay non-private and the activity must stay in this
    // package.
    instance.mAdvertsController = mAdvertsController;
  }
}

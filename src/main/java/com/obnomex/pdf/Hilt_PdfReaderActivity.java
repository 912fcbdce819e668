package com.obnomex.pdf;

import android.content.Context;
import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import com.obnomex.p4p.P4PActivity;
import dagger.hilt.EntryPoints;
import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;
import java.lang.Object;
import java.lang.Override;

/**
 * A generated base class to be extended by the @dagger.hilt.android.AndroidEntryPoint annotated class. If using the Gradle plugin, this is swapped as the base class via bytecode transformation.
 * (Written as Hilt generates it, but hilt-android 2.51 keeps the activity retained component in a view model made with
 * lifecycle 2.5's CreationExtras, which is not served: here a lifecycle 2.3 view model keeps it.)
 */
public abstract class Hilt_PdfReaderActivity extends P4PActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_PdfReaderActivity() {
    super();
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Context availability is dispatched during super.onCreate, so fields are injected before the
    // subclass's onCreate body goes on.
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this) {
      @Override
      protected Object createComponent() {
        // The activity component is built as a child of the retained component, so it reaches
        // retained-scoped bindings.
        return EntryPoints.get(retainedComponent(), ActivityComponentManager.ActivityComponentBuilderEntryPoint.class)
            .activityComponentBuilder().activity(activity).build();
      }
    };
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // Double-checked locking. The volatile field makes the manager created under the lock visible
    // to other threads.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // Injects once only, even if inject() is called again.
    if (!injected) {
      injected = true;
      ((PdfReaderActivity_GeneratedInjector) this.generatedComponent()).injectPdfReaderActivity(UnsafeCasts.<PdfReaderActivity>unsafeCast(this));
    }
  }

  /** the activity retained component: made by the app's component once, kept across configuration changes */
  private ActivityRetainedComponent retainedComponent() {
    // ViewModelProvider returns the view model already in the store. The factory runs only on the
    // first call, and the same component survives configuration changes until the activity
    // finishes for good.
    return new ViewModelProvider(this, new ViewModelProvider.Factory() {
      @Override
      public <T extends ViewModel> T create(Class<T> modelClass) {
        return modelClass.cast(new RetainedComponentViewModel(EntryPointAccessors.fromApplication(getApplicationContext(),
            HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint.class).retainedComponentBuilder().build()));
      }
    }).get(RetainedComponentViewModel.class).component;
  }

  public static final class RetainedComponentViewModel extends ViewModel {
    final ActivityRetainedComponent component;

    RetainedComponentViewModel(ActivityRetainedComponent component) {
      this.component = component;
    }
  }
}

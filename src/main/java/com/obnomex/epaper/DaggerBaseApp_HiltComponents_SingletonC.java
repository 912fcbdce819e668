/*
 * Builds the app's dependency graph as four nested components: singleton, activity-retained,
 * activity and fragment. Only the retained component holds state, a memoizing provider of
 * MOLAdvertsController. The activity and fragment components both reach that provider through
 * their shared retained component, so PdfReaderActivity and its MOLAdvertFragment pages get the
 * same controller. Components must be built top down: first the singleton from its builder with an
 * ApplicationContextModule, then each lower builder from the component above it.
 */
package com.obnomex.epaper;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import com.obnomex.epaper.reader.MOLAdvertFragment;
import com.obnomex.epaper.reader.MOLAdvertFragment_GeneratedInjector;
import com.obnomex.epaper.reader.MOLAdvertFragment_MembersInjector;
import com.obnomex.epaper.reader.MOLAdvertsController;
import com.obnomex.epaper.reader.MOLAdvertsController_Factory;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfReaderActivity_GeneratedInjector;
import com.obnomex.pdf.PdfReaderActivity_MembersInjector;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponent;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import java.util.Collections;
import java.util.Set;

@DaggerGenerated
public final class DaggerBaseApp_HiltComponents_SingletonC {
  private DaggerBaseApp_HiltComponents_SingletonC() {
  }

  /**
   * This is the only way in; build() throws unless applicationContextModule() was called first.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // Null is rejected here, at the setter, rather than at build time.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public SingletonC build() {
      // Throws IllegalStateException when the module was never set.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Combines the app-level entry points: BaseApp injection, the fragment context flag and the
   * source of retained component builders.
   */
  public interface SingletonC extends BaseApp_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent {
  }

  // the components of the pdf reader (PdfReaderActivity) and its advert pages (MOLAdvertFragment); MOLAdvertsController
  // is @ActivityRetainedScoped: one per reader, shared by the reader and its advert pages
  public interface ActivityRetainedC extends ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, GeneratedComponent {
  }

  public interface ActivityC extends ActivityComponent, PdfReaderActivity_GeneratedInjector, FragmentComponentManager.FragmentComponentBuilderEntryPoint, GeneratedComponent {
  }

  public interface FragmentC extends FragmentComponent, MOLAdvertFragment_GeneratedInjector, GeneratedComponent {
  }

  /**
   * Creates retained components; each build yields a new one with its own controller.
   */
  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      // The holder is accepted and dropped, since nothing in the retained component uses it.
      return this;
    }

    @Override
    public ActivityRetainedC build() {
      return new ActivityRetainedCImpl(singletonCImpl);
    }
  }

  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(ActivityRetainedCImpl activityRetainedCImpl) {
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // The activity is only checked for null and required at build; the built component does not
      // keep it.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(activityRetainedCImpl);
    }
  }

  private static final class FragmentCBuilder implements FragmentComponentBuilder {
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Fragment fragment;

    private FragmentCBuilder(ActivityRetainedCImpl activityRetainedCImpl) {
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      // As with the activity builder, the fragment is checked and required but not passed on.
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(activityRetainedCImpl);
    }
  }

  private static final class ActivityRetainedCImpl implements ActivityRetainedC {
    /**
     * Set once in initialize() and shared by every activity and fragment component made from this
     * retained component.
     */
    private Provider<MOLAdvertsController> mOLAdvertsControllerProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl) {
      initialize();
    }

    private void initialize() {
      // DoubleCheck wraps the factory so that the first get() creates the controller and every
      // later get() returns that same instance. It also locks, so concurrent first calls still get
      // one instance.
      this.mOLAdvertsControllerProvider = DoubleCheck.provider(MOLAdvertsController_Factory.create());
    }

    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      // Passing this retained component down is what lets the activity see the same controller
      // provider.
      return new ActivityCBuilder(this);
    }
  }

  private static final class ActivityCImpl implements ActivityC {
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private ActivityCImpl(ActivityRetainedCImpl activityRetainedCImpl) {
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectPdfReaderActivity(PdfReaderActivity pdfReaderActivity) {
      // Sets the reader's controller field to the retained component's single instance.
      PdfReaderActivity_MembersInjector.injectMAdvertsController(pdfReaderActivity, activityRetainedCImpl.mOLAdvertsControllerProvider.get());
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Built from the retained component rather than this activity component, since fragments
      // need only the shared controller.
      return new FragmentCBuilder(activityRetainedCImpl);
    }
  }

  private static final class FragmentCImpl implements FragmentC {
    private final ActivityRetainedCImpl activityRetainedCImpl;

    private FragmentCImpl(ActivityRetainedCImpl activityRetainedCImpl) {
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public void injectMOLAdvertFragment(MOLAdvertFragment mOLAdvertFragment) {
      // This is the same instance the reader activity of this retained component receives.
      MOLAdvertFragment_MembersInjector.injectMolAdvertsController(mOLAdvertFragment, activityRetainedCImpl.mOLAdvertsControllerProvider.get());
    }
  }

  private static final class SingletonCImpl implements SingletonC {
    private final ApplicationContextModule applicationContextModule;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      this.applicationContextModule = applicationContextModuleParam;
    }

    /**
     * BaseApp has no members to inject here, so this call does nothing.
     */
    @Override
    public void injectBaseApp(BaseApp baseApp) {
    }

    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      // No binding contributes to this flag set, so Hilt's default for the fragment context fix
      // stays in force.
      return Collections.<Boolean>emptySet();
    }

    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      // Returns a fresh builder per call; the retained component it builds holds no reference back
      // to the singleton.
      return new ActivityRetainedCBuilder(this);
    }
  }
}

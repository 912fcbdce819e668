/*
 * Supplies the application's dependency-injection component and injects the application object
 * before the inherited startup runs. The component manager holds a supplier that builds the
 * singleton component, with an application-context module bound to this instance, and
 * generatedComponent delegates to that manager. onCreate calls hiltInternalInject first, which
 * casts the component to the generated injector and injects this object.
 */
package com.obnomex.epaper;

import com.obnomex.p4p.App;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class HiltAppBase extends App implements GeneratedComponentManagerHolder {
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
      @Override
      public Object get() {
        return DaggerBaseApp_HiltComponents_SingletonC.builder()
            .applicationContextModule(new ApplicationContextModule(HiltAppBase.this))
            .build();
      }
    });
    @Override
    public final Object generatedComponent() {
      return componentManager().generatedComponent();
    }
    protected void hiltInternalInject() {
      // The flag turns repeated calls into no-ops, so injection happens at most once per instance.
      if (!injected) {
        injected = true;
        ((BaseApp_GeneratedInjector) generatedComponent()).injectBaseApp(UnsafeCasts.<BaseApp>unsafeCast(this));
      }
    }
    private boolean injected = false;


        @Override
        public void onCreate() {
            // Injection runs before super.onCreate, so injected fields are already set when the
            // inherited startup code runs.
            hiltInternalInject();
            super.onCreate();
        }
      @Override
      public final ApplicationComponentManager componentManager() {
        return componentManager;
      }
    }

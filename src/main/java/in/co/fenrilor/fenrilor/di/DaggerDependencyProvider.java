/*
 * Builds one dependency container from three modules and uses it to fill fields of activities,
 * fragments and two services. The builder collects the modules. initialize wires a Context
 * provider into caching providers for SharedPreferenceProvider and NetworkController. Each inject
 * call reads those providers. Because every provider caches its value, all objects injected by one
 * container share a single SharedPreferenceProvider and a single NetworkController, while a second
 * container holds its own pair.
 */
package in.co.fenrilor.fenrilor.di;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import in.co.fenrilor.fenrilor.di.modules.ContextModule;
import in.co.fenrilor.fenrilor.di.modules.ContextModule_GetContextFactory;
import in.co.fenrilor.fenrilor.di.modules.NetworkModule;
import in.co.fenrilor.fenrilor.di.modules.NetworkModule_GetNetworkControllerFactory;
import in.co.fenrilor.fenrilor.di.modules.PrefModule;
import in.co.fenrilor.fenrilor.di.modules.PrefModule_GetSharedPreferenceProviderFactory;
import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.services.BARCGcmListenerService;
import in.co.fenrilor.fenrilor.services.BARCGcmListenerService_MembersInjector;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService_MembersInjector;
import in.co.fenrilor.fenrilor.ui.BaseActivity;
import in.co.fenrilor.fenrilor.ui.BaseActivity_MembersInjector;
import in.co.fenrilor.fenrilor.ui.BaseFragment;
import in.co.fenrilor.fenrilor.ui.BaseFragment_MembersInjector;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class DaggerDependencyProvider implements DependencyProvider {
  /**
   * DoubleCheck wraps this provider, so the first get() builds the value and later calls return
   * that same object; the other two fields work the same way.
   */
  private Provider<Context> getContextProvider;

  private Provider<SharedPreferenceProvider> getSharedPreferenceProvider;

  private Provider<NetworkController> getNetworkControllerProvider;

  /**
   * Private, so instances come only through builder().build(), which supplies defaults and checks
   * the required module.
   */
  private DaggerDependencyProvider(PrefModule prefModuleParam,
                                   ContextModule contextModuleParam,
                                   NetworkModule networkModuleParam) {
    initialize(prefModuleParam, contextModuleParam, networkModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final PrefModule prefModuleParam,
                          final ContextModule contextModuleParam,
                          final NetworkModule networkModuleParam) {
    // Must be assigned first: the next two factories receive this field's current value, so in any
    // other order they would capture null and fail on their first get().
    this.getContextProvider =
        DoubleCheck.provider(
            ContextModule_GetContextFactory.create(contextModuleParam));
    this.getSharedPreferenceProvider =
        DoubleCheck.provider(
            PrefModule_GetSharedPreferenceProviderFactory.create(
                prefModuleParam, getContextProvider));
    this.getNetworkControllerProvider =
        DoubleCheck.provider(
            NetworkModule_GetNetworkControllerFactory.create(
                networkModuleParam, getContextProvider));
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    // Fields are set on the passed object in place; the returned instance is not used.
    injectBaseActivity(baseActivity);
  }

  @Override
  public void inject(BaseFragment baseFragment) {
    injectBaseFragment(baseFragment);
  }

  @Override
  public void inject(BARCGcmListenerService barcGcmListenerService) {
    injectBARCGcmListenerService(barcGcmListenerService);
  }

  @Override
  public void inject(RegistrationIntentService registrationIntentService) {
    injectRegistrationIntentService(registrationIntentService);
  }

  /**
   * Preferences are set before the network controller; both come from the caching providers, so
   * repeated injections hand over the same objects.
   */
  private BaseActivity injectBaseActivity(BaseActivity instance) {
    BaseActivity_MembersInjector.injectProvider(
        instance, getSharedPreferenceProvider.get());
    BaseActivity_MembersInjector.injectNetworkController(
        instance, getNetworkControllerProvider.get());
    return instance;
  }

  private BaseFragment injectBaseFragment(BaseFragment instance) {
    BaseFragment_MembersInjector.injectProvider(
        instance, getSharedPreferenceProvider.get());
    BaseFragment_MembersInjector.injectNetworkController(
        instance, getNetworkControllerProvider.get());
    return instance;
  }

  private BARCGcmListenerService injectBARCGcmListenerService(BARCGcmListenerService instance) {
    BARCGcmListenerService_MembersInjector.injectProvider(
        instance, getSharedPreferenceProvider.get());
    BARCGcmListenerService_MembersInjector.injectNetworkController(
        instance, getNetworkControllerProvider.get());
    return instance;
  }

  /**
   * Only the preference provider is set here; this service gets no NetworkController from the
   * container.
   */
  private RegistrationIntentService injectRegistrationIntentService(
      RegistrationIntentService instance) {
    RegistrationIntentService_MembersInjector.injectProvider(
        instance, getSharedPreferenceProvider.get());
    return instance;
  }

  public static final class Builder {
    private ContextModule contextModule;

    private PrefModule prefModule;

    private NetworkModule networkModule;

    private Builder() {}

    /**
     * Null is rejected at once with a NullPointerException rather than later at build time; the
     * other two setters do the same.
     */
    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public Builder prefModule(PrefModule prefModule) {
      this.prefModule = Preconditions.checkNotNull(prefModule);
      return this;
    }

    public Builder networkModule(NetworkModule networkModule) {
      this.networkModule = Preconditions.checkNotNull(networkModule);
      return this;
    }

    /**
     * PrefModule and NetworkModule fall back to fresh instances, but ContextModule has no default,
     * so build throws when contextModule was never called. Each build creates an independent
     * container with its own cached objects.
     */
    public DependencyProvider build() {
      if (prefModule == null) {
        this.prefModule = new PrefModule();
      }
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      return new DaggerDependencyProvider(
          prefModule, contextModule, networkModule);
    }
  }
}

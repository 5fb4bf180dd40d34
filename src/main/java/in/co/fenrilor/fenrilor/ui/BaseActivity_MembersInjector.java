/*
 * Dagger members injector for BaseActivity that holds one Provider for each injected field.
 * injectMembers fetches a SharedPreferenceProvider, then a NetworkController, and assigns each
 * through its own static helper. Each helper writes the package-private field directly and can
 * also be called on its own to set just that field.
 */
package in.co.fenrilor.fenrilor.ui;

import dagger.MembersInjector;

import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<SharedPreferenceProvider> providerProvider;

  private final Provider<NetworkController> networkControllerProvider;

  public BaseActivity_MembersInjector(
      Provider<SharedPreferenceProvider> providerProvider,
      Provider<NetworkController> networkControllerProvider) {
    this.providerProvider = providerProvider;
    this.networkControllerProvider = networkControllerProvider;
  }

  public static MembersInjector<BaseActivity> create(
      Provider<SharedPreferenceProvider> providerProvider,
      Provider<NetworkController> networkControllerProvider) {
    return new BaseActivity_MembersInjector(providerProvider, networkControllerProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // The preference provider is assigned before the network controller, and both Providers are
    // asked for a value on every injection.
    injectProvider(instance, providerProvider.get());
    injectNetworkController(instance, networkControllerProvider.get());
  }

  public static void injectProvider(
      BaseActivity instance, SharedPreferenceProvider provider) {
    instance.provider = provider;
  }

  public static void injectNetworkController(
      BaseActivity instance, NetworkController networkController) {
    instance.networkController = networkController;
  }
}

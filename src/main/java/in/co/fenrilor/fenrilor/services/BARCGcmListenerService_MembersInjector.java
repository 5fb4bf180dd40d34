/*
 * Fills the provider and networkController fields of a BARCGcmListenerService from two
 * javax.inject Providers. injectMembers takes a value from each Provider and assigns them in turn.
 * The static inject methods each set one field directly, which works because both fields are
 * package-private and this class is in the same package.
 */
package in.co.fenrilor.fenrilor.services;

import dagger.MembersInjector;

import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class BARCGcmListenerService_MembersInjector implements MembersInjector<BARCGcmListenerService> {
  private final Provider<SharedPreferenceProvider> providerProvider;
  private final Provider<NetworkController> networkControllerProvider;

  public BARCGcmListenerService_MembersInjector(Provider<SharedPreferenceProvider> providerProvider, Provider<NetworkController> networkControllerProvider) {
    this.providerProvider = providerProvider;
    this.networkControllerProvider = networkControllerProvider;
  }

  public static MembersInjector<BARCGcmListenerService> create(Provider<SharedPreferenceProvider> providerProvider, Provider<NetworkController> networkControllerProvider) {
    return new BARCGcmListenerService_MembersInjector(providerProvider, networkControllerProvider);
  }

  @Override
  public void injectMembers(BARCGcmListenerService instance) {
    // Values come from Provider.get on every call, so whether the service shares these objects
    // with others depends on how the Providers are scoped.
    injectProvider(instance, providerProvider.get());
    injectNetworkController(instance, networkControllerProvider.get());
  }

  public static void injectProvider(BARCGcmListenerService instance,
      SharedPreferenceProvider provider) {
    instance.provider = provider;
  }

  public static void injectNetworkController(BARCGcmListenerService instance,
      NetworkController networkController) {
    instance.networkController = networkController;
  }
}

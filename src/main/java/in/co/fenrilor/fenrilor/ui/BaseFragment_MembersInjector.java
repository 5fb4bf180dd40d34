/*
 * Dagger members injector for BaseFragment. It holds one Provider per @Inject field, and
 * injectMembers takes a value from each and writes it straight into the fragment's package-private
 * fields, which needs this class in the same package. create is a static factory. The two static
 * inject methods let a component set one field on its own.
 */
package in.co.fenrilor.fenrilor.ui;

import dagger.MembersInjector;

import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class BaseFragment_MembersInjector implements MembersInjector<BaseFragment> {
  public BaseFragment_MembersInjector(
      Provider<SharedPreferenceProvider> providerProvider,
      Provider<NetworkController> networkControllerProvider) {
    this.providerProvider = providerProvider;
    this.networkControllerProvider = networkControllerProvider;
  }

  @Override
  public void injectMembers(BaseFragment instance) {
    // Each get call may return a new or a shared instance, depending on how the component scopes
    // that binding.
    injectProvider(instance, providerProvider.get());
    injectNetworkController(instance, networkControllerProvider.get());
  }
  
  public static MembersInjector<BaseFragment> create(
      Provider<SharedPreferenceProvider> providerProvider,
      Provider<NetworkController> networkControllerProvider) {
    return new BaseFragment_MembersInjector(
        providerProvider, networkControllerProvider);
  }
  
  public static void injectProvider(BaseFragment instance, SharedPreferenceProvider provider) {
    instance.provider = provider;
  }
  
  public static void injectNetworkController(BaseFragment instance, NetworkController networkController) {
    instance.networkController = networkController;
  }
  
  private final Provider<SharedPreferenceProvider> providerProvider;
  private final Provider<NetworkController> networkControllerProvider;
}

/*
 * Turns the module's provider method into a Provider for NetworkController.
 */
package in.co.fenrilor.fenrilor.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import in.co.fenrilor.fenrilor.network.NetworkController;

import javax.inject.Provider;

public final class NetworkModule_GetNetworkControllerFactory
    implements Factory<NetworkController> {
  private final NetworkModule module;

  private final Provider<Context> contextProvider;

  public NetworkModule_GetNetworkControllerFactory(
      NetworkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public NetworkController get() {
    // Each call fetches a Context and invokes the module again, so this factory alone yields a new
    // controller per get(); the container wraps it in a caching provider to keep one.
    return proxyGetNetworkController(module, contextProvider.get());
  }

  public static NetworkModule_GetNetworkControllerFactory create(
      NetworkModule module, Provider<Context> contextProvider) {
    return new NetworkModule_GetNetworkControllerFactory(module, contextProvider);
  }

  public static NetworkController proxyGetNetworkController(
      NetworkModule instance, Context context) {
    // A null from the module method fails here with a NullPointerException carrying this message,
    // so it never reaches an injected field.
    return Preconditions.checkNotNull(
        instance.getNetworkController(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

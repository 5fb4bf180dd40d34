/*
 * Turns the module's preference method into a Provider for SharedPreferenceProvider.
 */
package in.co.fenrilor.fenrilor.di.modules;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class PrefModule_GetSharedPreferenceProviderFactory
    implements Factory<SharedPreferenceProvider> {
  private final PrefModule module;

  private final Provider<Context> contextProvider;

  public PrefModule_GetSharedPreferenceProviderFactory(
      PrefModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferenceProvider get() {
    // Fetches a Context on every call and asks the module for a new object each time; caching
    // happens only in the wrapper the container puts around it.
    return proxyGetSharedPreferenceProvider(module, contextProvider.get());
  }

  public static PrefModule_GetSharedPreferenceProviderFactory create(
      PrefModule module, Provider<Context> contextProvider) {
    return new PrefModule_GetSharedPreferenceProviderFactory(module, contextProvider);
  }

  public static SharedPreferenceProvider proxyGetSharedPreferenceProvider(
      PrefModule instance, Context context) {
    // A null result throws NullPointerException with this message, so an injected field never
    // receives null from here.
    return Preconditions.checkNotNull(
        instance.getSharedPreferenceProvider(context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}

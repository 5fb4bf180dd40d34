/*
 * Dagger members injector that fills the provider field of a RegistrationIntentService. create
 * wraps a Provider of SharedPreferenceProvider. injectMembers takes one value from that Provider
 * and hands it to the static injectProvider, which assigns the field directly.
 */
package in.co.fenrilor.fenrilor.services;

import dagger.MembersInjector;

import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Provider;

public final class RegistrationIntentService_MembersInjector
    implements MembersInjector<RegistrationIntentService> {
  private final Provider<SharedPreferenceProvider> providerProvider;

  public RegistrationIntentService_MembersInjector(Provider<SharedPreferenceProvider> providerProvider) {
    this.providerProvider = providerProvider;
  }

  public static MembersInjector<RegistrationIntentService> create(Provider<SharedPreferenceProvider> providerProvider) {
    return new RegistrationIntentService_MembersInjector(providerProvider);
  }

  @Override
  public void injectMembers(RegistrationIntentService instance) {
    // get() runs on every injection, so whether services share one SharedPreferenceProvider
    // depends on how the Provider is scoped.
    injectProvider(instance, providerProvider.get());
  }

  public static void injectProvider(RegistrationIntentService instance, SharedPreferenceProvider provider) {
    instance.provider = provider;
  }
}

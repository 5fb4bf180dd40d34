/*
 * Declares the container over the context, preference and network modules. Each inject method
 * fills the fields of one of four receiver types, and the shared scope keeps one instance per
 * scoped binding for each container.
 */
package in.co.fenrilor.fenrilor.di;

import dagger.Component;

import in.co.fenrilor.fenrilor.di.modules.ContextModule;
import in.co.fenrilor.fenrilor.di.modules.NetworkModule;
import in.co.fenrilor.fenrilor.di.modules.PrefModule;
import in.co.fenrilor.fenrilor.services.BARCGcmListenerService;
import in.co.fenrilor.fenrilor.services.RegistrationIntentService;
import in.co.fenrilor.fenrilor.ui.BaseActivity;
import in.co.fenrilor.fenrilor.ui.BaseFragment;

@Component(modules = {ContextModule.class, PrefModule.class, NetworkModule.class})
@ApplicationScope
public interface DependencyProvider {
  void inject(BaseActivity baseActivity);

  void inject(BaseFragment baseFragment);

  void inject(BARCGcmListenerService barcGcmListenerService);

  void inject(RegistrationIntentService registrationIntentService);
}

package in.co.fenrilor.fenrilor.di.modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import in.co.fenrilor.fenrilor.di.ApplicationScope;

/**
 * Supplies the application Context that BARCApplication hands in, from which the preference
 * provider and the NetworkController are built.
 */
@Module
public class ContextModule {

  private final Context context;

  public ContextModule(Context context) {
    this.context = context;
  }

  @Provides
  @ApplicationScope
  public Context getContext() {
    return context;
  }
}

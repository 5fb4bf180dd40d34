/*
 * Supplies a NetworkController built from the container's Context; the scope annotation lets the
 * container keep one instance.
 */
package in.co.fenrilor.fenrilor.di.modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import in.co.fenrilor.fenrilor.di.ApplicationScope;
import in.co.fenrilor.fenrilor.network.NetworkController;

@Module
public class NetworkModule {


  @Provides
  @ApplicationScope
  NetworkController getNetworkController(Context context){
    return new NetworkController(context);
  }
}

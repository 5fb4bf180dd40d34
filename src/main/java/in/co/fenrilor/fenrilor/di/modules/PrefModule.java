/*
 * Supplies a SharedPreferenceProvider built from the container's Context; the scope annotation
 * makes the container keep one instance.
 */
package in.co.fenrilor.fenrilor.di.modules;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import in.co.fenrilor.fenrilor.di.ApplicationScope;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

@Module
public class PrefModule {

    @Provides
    @ApplicationScope
    public SharedPreferenceProvider getSharedPreferenceProvider(Context context) {
        return new SharedPreferenceProvider(context);
    }
}

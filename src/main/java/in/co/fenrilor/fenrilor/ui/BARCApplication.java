/*
 * Application class that runs once at process start. It builds the Dagger DependencyProvider from
 * the context and preference modules, stores true under is_data_downloaded, and initialises the
 * image cache. BaseActivity reaches the graph through getProvider, so injection relies on onCreate
 * having run first.
 */
package in.co.fenrilor.fenrilor.ui;

import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;

import in.co.fenrilor.fenrilor.di.DaggerDependencyProvider;
import in.co.fenrilor.fenrilor.di.DependencyProvider;
import in.co.fenrilor.fenrilor.di.modules.ContextModule;
import in.co.fenrilor.fenrilor.di.modules.PrefModule;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.ImageCacheManager;

public class BARCApplication extends MultiDexApplication {
    /**
     * 1024 * 1024 * 200 = 209,715,200 bytes, which is 200 MiB of disk cache.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 200;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;  //PNG is lossless so quality is ignored but must be provided
    DependencyProvider provider;

    @Override
    public void onCreate() {
        super.onCreate();
        provider = DaggerDependencyProvider.builder().
                contextModule(new ContextModule(getApplicationContext())).prefModule(new PrefModule())
                .build();
        // Written on every launch, so the flag reads true after any start.
        BARCSharedPrefs.getInstance(this.getApplicationContext()).edit().putBoolean("is_data_downloaded",true).apply();
        // Passes the path of the installed package file from getPackageCodePath as the cache
        // location argument.
        ImageCacheManager.getInstance().init(this, this.getPackageCodePath(), DISK_IMAGECACHE_SIZE, DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY);
    }

    public DependencyProvider getProvider() {
        return provider;
    }
}

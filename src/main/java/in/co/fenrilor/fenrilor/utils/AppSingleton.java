/*
 * Lazily creates one shared instance under the class lock; its only state is a download-failure
 * flag that starts false and changes through setErrorDownload.
 */
package in.co.fenrilor.fenrilor.utils;

/**
 * Process-wide state: whether the last data download failed.
 */
public class AppSingleton {

    private static AppSingleton instance;
    private boolean errorDownload;

    private AppSingleton() {
    }

    public static synchronized AppSingleton getInstance() {
        if (instance == null) {
            instance = new AppSingleton();
        }
        return instance;
    }

    public void setErrorDownload(boolean errorDownload) {
        this.errorDownload = errorDownload;
    }
}

/*
 * Base activity whose onCreate asks the application's Dagger provider to fill the injected
 * NetworkController and SharedPreferenceProvider fields.
 */
package in.co.fenrilor.fenrilor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import in.co.fenrilor.fenrilor.network.NetworkController;
import in.co.fenrilor.fenrilor.utils.SharedPreferenceProvider;

import javax.inject.Inject;

public abstract class BaseActivity extends AppCompatActivity {
    @Inject
    NetworkController networkController;
    @Inject
    SharedPreferenceProvider provider;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both fields stay null until injection runs after super.onCreate, so subclasses can use
        // them only after calling super.onCreate.
        super.onCreate(savedInstanceState);
        ((BARCApplication) getApplication()).getProvider().inject(BaseActivity.this);
    }
}

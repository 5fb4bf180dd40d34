/*
 * Shows the privacy policy, stored as an HTML string resource and rendered as styled text, under a
 * toolbar whose back image behaves like the system back key.
 */
package in.co.fenrilor.fenrilor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.R;

public class PrivatePolicyActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private ImageView mImgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_policy);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The title is blanked so that the action bar taken from the toolbar shows no label, and
        // the toolbar's own views form the header.
        getSupportActionBar().setTitle("");
        mToolbar.inflateMenu(R.menu.menu_main);
        // The back image is looked up inside the toolbar, so the toolbar layout must contain
        // img_back. Making it visible here does not depend on its visibility in the layout.
        mImgBack = (ImageView) mToolbar.findViewById(R.id.img_back);
        mImgBack.setVisibility(View.VISIBLE);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView txtPrivacyPolicy = (TextView)findViewById(R.id.txt_private_policy);
        String htmlAsString = getResources().getString(R.string.privacy_policy);
        // Html.fromHtml turns the tags in the resource into spans; a plain setText would show the
        // tags as literal characters.
        txtPrivacyPolicy.setText(Html.fromHtml(htmlAsString));
    }
}

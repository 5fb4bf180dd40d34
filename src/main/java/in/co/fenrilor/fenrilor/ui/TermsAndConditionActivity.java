/*
 * Shows the terms text from the layout in a text view that scrolls by itself, under a toolbar
 * whose back image behaves like the system back key.
 */
package in.co.fenrilor.fenrilor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.R;

public class TermsAndConditionActivity extends AppCompatActivity {
    private ImageView mImgBack;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The title is blanked so the action bar taken from the toolbar shows no label.
        getSupportActionBar().setTitle("");
        mToolbar.inflateMenu(R.menu.menu_main);
        // The toolbar layout must contain img_back, because it is looked up inside the toolbar and
        // made visible here.
        mImgBack = (ImageView) mToolbar.findViewById(R.id.img_back);
        mImgBack.setVisibility(View.VISIBLE);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView textView = (TextView)findViewById(R.id.txt_terms_and_conditions);
        // ScrollingMovementMethod lets the TextView scroll its own text by touch, with no
        // ScrollView around it.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }
}

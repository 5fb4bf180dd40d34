/*
 * Lists programme categories from a string-array resource and opens a detail view when one is
 * tapped. A tap pushes a holder fragment for the tapped position into the home tab's stack through
 * the host activity that the base class holds. The private adapter builds each row with a title in
 * a bundled font, a background colour that cycles by position, and an icon chosen by the row's
 * text. The fragment object is retained across activity recreation, but the list and the adapter
 * are rebuilt in every onCreateView.
 */
package in.co.fenrilor.fenrilor.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.co.fenrilor.fenrilor.R;

import java.util.Arrays;
import java.util.List;

public class ProgrammesFragment extends BaseFragment implements BaseContainerFragment.FragmentInterface{
    public static final String PROGRAMME_FRAGMENT = "PROGRAMMES";
    public static final String CATEGORY_PROGRAMME = "Programs";
    private static final String TAG = ProgrammesFragment.class.getSimpleName();
    private ListView lstProgrammes;
    private ProgrammesAdapter mProgrammesAdapter;

    /**
     * Tags the fragment with PROGRAMME_FRAGMENT and attaches an empty argument bundle, so callers
     * create it through this method and not through the bare constructor.
     */
    public static ProgrammesFragment newInstance() {
        ProgrammesFragment fragment = new ProgrammesFragment();
        fragment.setTagRepresentation(PROGRAMME_FRAGMENT);
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ProgrammesFragment() {
        // The same fragment object survives an activity recreation such as a rotation. Its view is
        // still destroyed and rebuilt, which is why onCreateView creates the list and the adapter
        // again.
        setRetainInstance(true);
    }

    /**
     * Left empty, so nothing is refreshed when the fragment becomes visible again.
     */
    @Override
    public void onBecameVisible() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mContentView = inflater.inflate(R.layout.fragment_programmes, null);
        lstProgrammes = (ListView) mContentView.findViewById(R.id.lst_programmes);
        // Arrays.asList gives a fixed-size list backed by the resource array. The adapter can read
        // it, but nothing can add rows to it or remove rows from it.
        mProgrammesAdapter = new ProgrammesAdapter(getActivity(), Arrays.asList(getResources().getStringArray(R.array.programmes)));
        lstProgrammes.setAdapter(mProgrammesAdapter);
        lstProgrammes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = mProgrammesAdapter.getItem(position);
                // HolderFragment receives only the position and the fixed "Programs" category. It
                // has to map the position back to the same array order that this list shows.
                mActivity.pushFragments(HomeFragment.HOME_FRAGMENT, HolderFragment.newInstance(position, CATEGORY_PROGRAMME), true);
            }
        });
        return mContentView;
    }

    /**
     * Declared static, so it holds no reference to the fragment; it keeps only the context it was
     * given, which it uses for inflating rows and loading assets.
     */
    private static class ProgrammesAdapter extends BaseAdapter {
        Context context;
        List<String> programmesList;

        public ProgrammesAdapter(Context context, List<String> programmesList) {
            this.context = context;
            this.programmesList = programmesList;
        }

        @Override
        public int getCount() {
            return programmesList.size();
        }

        @Override
        public String getItem(int position) {
            return programmesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is simply its position, since the list is fixed and has no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call instead of reusing convertView. This means no
            // title, colour or icon can carry over from a recycled row.
            convertView = LayoutInflater.from(context).inflate(R.layout.element_programmes, null);
            RelativeLayout rltRoot = (RelativeLayout) convertView.findViewById(R.id.rlt_root);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            ImageView imgRepresentation = (ImageView)convertView.findViewById(R.id.img_representation);
            Typeface regularfont = Typeface.createFromAsset(context.getAssets(), "font/Lato-Regular.ttf");
            String item = programmesList.get(position);
            txtTitle.setTypeface(regularfont);
            txtTitle.setText(item);
            // The colour cycles every four rows: positions 0, 1, 2 and 3 get red, blue, yellow and
            // green, and position 5 gives 5 % 4 = 1, so it is blue. Positions are never negative,
            // so one of the four branches always applies.
            int i = position % 4;
            if (i == 0) {
                rltRoot.setBackgroundResource(R.color.red_b3ed1b24);
            } else if (i == 1) {
                rltRoot.setBackgroundResource(R.color.blue_b300adef);
            } else if (i == 2) {
                rltRoot.setBackgroundResource(R.color.yellow_b3fdbe0f);
            } else if (i == 3) {
                rltRoot.setBackgroundResource(R.color.green_b326b46c);
            }
            // The GEC icon is set first as a default. Any title other than the four exact,
            // case-sensitive strings keeps it; for example, "Sports" does not match "SPORTS".
            imgRepresentation.setImageResource(R.drawable.ic_gec);
            if(item.equals("GEC")){
                imgRepresentation.setImageResource(R.drawable.ic_gec);
            }
            else if(item.equals("SPORTS")){
                imgRepresentation.setImageResource(R.drawable.ic_sports);
            }
            else if(item.equals("KIDS")){
                imgRepresentation.setImageResource(R.drawable.ic_kids);
            }
            else if(item.equals("MOVIES")){
                imgRepresentation.setImageResource(R.drawable.ic_movies);
            }
            return convertView;
        }
    }
}

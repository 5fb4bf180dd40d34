/*
 * Shows a list of newsletters fetched from the server and opens a chosen one as a PDF. On each
 * start, if the network is up, GetNewsLetter posts the user and device ids, blocks on the reply
 * off the main thread and hands the parsed list to NewsLetterAdapter, which sorts it. A tap on a
 * row starts DownloadFileFromURL, which saves the PDF under the app's external files directory, or
 * reuses a saved copy, and then offers a viewer through a chooser. Both tasks share the single
 * static progressDialog, and onPause dismisses it and cancels whichever tasks exist.
 */
package in.co.fenrilor.fenrilor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.models.NewsLetter;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.DeviceUtils;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsLetterFragment extends BaseFragment implements HomeScreenActivity.FragmentInterface {

    /**
     * Public, mutable tag string for this screen.
     */
    public static String NEWS_LETTER_FRAGMENT = "Newsletter";

    private static final String TAG = "NewsLetterFragment";

    private ListView mLstNewsLetter;

    private NewsLetterAdapter mAdapterNewsLetter;

    private GetNewsLetter mGetNewsLetter ;

    private TextView mTxtNoInternet;

    private DownloadFileFromURL mDownloadFileFromURL;

    /**
     * Static and shared by both AsyncTask classes: each task's onPreExecute replaces it, so
     * dismissing it only ever affects the dialog shown most recently.
     */
    private static ProgressDialog progressDialog;

    /**
     * Attaches an empty arguments Bundle; onCreate reads it but uses nothing from it.
     */
    public static NewsLetterFragment newInstance() {

        Bundle args = new Bundle();
        NewsLetterFragment fragment = new NewsLetterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Retaining the instance keeps this fragment object alive across configuration changes, so the
     * tasks' fragment reference stays the live instance.
     */
    public NewsLetterFragment() {
        // Constructor
        setRetainInstance(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

    }


    @Override
    public void onBecameVisible() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news_letter, container, false);

        mLstNewsLetter = (ListView)v.findViewById(R.id.lst_newsletter);
        mTxtNoInternet = (TextView)v.findViewById(R.id.txt_no_internet);
        mAdapterNewsLetter = new NewsLetterAdapter(this) ;
        mLstNewsLetter.setAdapter(mAdapterNewsLetter);
        // The click position indexes the adapter's current sorted list, so the PDF chosen matches
        // the row shown.
        mLstNewsLetter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsLetter news = mAdapterNewsLetter.getItem(position);
                downloadNewsLetter(news.getPdfPath(), news.getHeading());
            }
        });
	    return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((HomeScreenActivity) getActivity()).showBackIcon(false);
        Crashlytics.log("Screen"+TAG);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Recursively deletes the BARC folder at the root of external storage after the default
        // back handling has run.
        deleteScreenshots(new File(Environment.getExternalStorageDirectory() + "/BARC"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reflectively nulls the support Fragment's private mChildFragmentManager field; if
            // the field is missing or inaccessible, the wrapped RuntimeException makes the detach
            // crash.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The heading doubles as the saved file name, so two newsletters with the same heading share
     * one cached file.
     */
    private void downloadNewsLetter(String pdfPath, String fileName){
        mDownloadFileFromURL = new DownloadFileFromURL(getContext());
        mDownloadFileFromURL.execute(pdfPath, fileName);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skips loading when the fragment is not attached or its activity is closing, since the
        // task needs a live activity for its dialog.
        if (getActivity()!=null && !getActivity().isFinishing()) {
            // Offline: only swaps the list for the no-internet text; nothing is fetched or retried
            // until the next onStart.
            if (!networkController.isNetworkAvailable()) {
                showInternetDialog();
            } else {
                mTxtNoInternet.setVisibility(View.GONE);
                mLstNewsLetter.setVisibility(View.VISIBLE);
                // A new task is created on every start, because an AsyncTask instance can run only
                // once.
                mGetNewsLetter = new GetNewsLetter(this, mActivity);
                mGetNewsLetter.execute();
            }
        }
    }

    private void showInternetDialog() {
        mTxtNoInternet.setVisibility(View.VISIBLE);
        mLstNewsLetter.setVisibility(View.INVISIBLE);
    }

    /**
     * Depth-first: children are removed before their directory, because File.delete cannot remove
     * a non-empty directory; a plain file or missing path goes straight to delete.
     */
    private void deleteScreenshots(File dir) {
        if (dir.exists() && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            for (File f : files )
            {
                deleteScreenshots(f);
            }
        }
        dir.delete();
    }

    /**
     * Static nested class, so it holds the fragment only through its explicit field and not as an
     * implicit outer reference.
     */
    private static class GetNewsLetter extends AsyncTask<Void, Void, List<NewsLetter>> {

        NewsLetterFragment fragment;
        SharedPreferences sharedPreferences = null;
        Activity activity;
        public GetNewsLetter(NewsLetterFragment fragment, Activity activity) {
            this.fragment = fragment;
            sharedPreferences = BARCSharedPrefs.getInstance(activity);
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user stays on the dialog until onPostExecute or onPause
            // dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected List<NewsLetter> doInBackground(Void... voids) {
            List<NewsLetter> newsLetters = new ArrayList<>();
            JSONObject jsonObject = new JSONObject();
            try {
                // Errors building the body are only printed, so the request is still sent with
                // whatever fields were put before the failure.
                jsonObject.put("userMasterID", fragment.provider.getMasterId());
                jsonObject.put("deviceID", DeviceUtils.getDeviceUniqueId(fragment.getContext()));
                jsonObject.put("isSubscribedUser", fragment.provider.getSubFeatureShowStatus());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The future serves as both success and error listener, so future.get() either returns
            // the array or throws ExecutionException wrapping the Volley error.
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            String url  =  "https://api.example/mobile/api/services" + File.separator + "V3GetNewsletter";
            JsonArrayRequest obReq = new JsonArrayRequest(Request.Method.POST, url, jsonObject,  future, future);
            fragment.networkController.addRequestToQueue(obReq, "newsLetterListRequest");

            try {
                JSONArray response = future.get();
                Log.v(getClass().getName(), "Sandip News Letter got it "+ response);

                // The anonymous TypeToken subclass keeps the generic type List<NewsLetter> at
                // runtime for Gson.
                Type listType = new TypeToken<List<NewsLetter>>() {}.getType();
                List<NewsLetter> letters = new Gson().fromJson(response.toString(), listType);

                for (NewsLetter letter : letters) {
                    newsLetters.add(letter);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return newsLetters;
        }

        @Override
        protected void onPostExecute(List<NewsLetter> newsLetters) {
            // Runs on the main thread; the list is empty after a failure, which leaves the adapter
            // showing no rows.
            progressDialog.dismiss();
            fragment.mAdapterNewsLetter.setDataSource(newsLetters);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen dismisses whichever dialog is current and cancels both tasks;
        // cancelled tasks get onCancelled instead of onPostExecute, so no result reaches the UI.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (mGetNewsLetter != null && !mGetNewsLetter.isCancelled()) {
            mGetNewsLetter.cancel(true);
        }
        if (mDownloadFileFromURL != null && !mDownloadFileFromURL.isCancelled()) {
            mDownloadFileFromURL.cancel(true);
        }
    }

    /**
     * Starts with an empty list, so the ListView shows nothing until setDataSource is called.
     */
    private static class NewsLetterAdapter extends BaseAdapter {

        List<NewsLetter> newsLetterList ;

        NewsLetterFragment fragment;

        public NewsLetterAdapter(NewsLetterFragment fragment) {
            this.fragment = fragment;
            newsLetterList = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return newsLetterList.size();
        }

        @Override
        public NewsLetter getItem(int position) {
            return newsLetterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;
            // Rows are recycled: the views are looked up once per inflated row and stored in the
            // tag, so later calls only reset the heading text.
            if (view == null) {
                view = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.element_newsletter, null);
                holder = new ViewHolder();

                holder.rltRoot = (RelativeLayout)view.findViewById(R.id.rlt_root) ;
                holder.txtNewsLetter = (TextView)view.findViewById(R.id.txt_news_letter);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder)view.getTag();
            }
            NewsLetter newsLetter = getItem(position);
            holder.txtNewsLetter.setText(newsLetter.getHeading());
            return view;
        }

        /**
         * Keeps the caller's list object and sorts it in place, so later changes to that list show
         * up in the adapter.
         */
        public void setDataSource(List<NewsLetter> list) {
            this.newsLetterList = list;
            Collections.sort(this.newsLetterList, new Comparator<NewsLetter>() {
                @Override
                public int compare(NewsLetter lhs, NewsLetter rhs) {
                    // Ascending by display order; for orders 3, 1, 2 the rows appear as 1, 2, 3,
                    // and Collections.sort is stable, so equal orders keep the server's sequence.
                    return Integer.valueOf(lhs.getDisplayOrder()).compareTo(rhs.getDisplayOrder());
                }
            });
            notifyDataSetChanged();
        }

        private class ViewHolder {
            RelativeLayout rltRoot;
            TextView txtNewsLetter;

        }
    }

    /**
     * Takes two string params: params[0] is the PDF URL and params[1] the file name without
     * extension; the result is the local path, or null on any failure.
     */
    private static class DownloadFileFromURL extends AsyncTask<String, String, String> {
        Context context;
        String filePath ;

        public DownloadFileFromURL(Context context) {
            this.context = context;
        }

        /**
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;

            // App-specific external storage, so no storage permission is needed, and the files go
            // away when the app is uninstalled.
            File sdCard = context.getExternalFilesDir(null);
            String filePath = sdCard.getPath()+"/BARC/newsletter/";
            File dir = new File (filePath);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            // The heading becomes the file name unchanged; for heading "March" the file is
            // <external files>/BARC/newsletter/March.pdf.
            String specificFilePath = dir.getAbsolutePath() + File.separator + f_url[1] + ".pdf";

            File filePathLocal = new File(specificFilePath);

            try {
                // Canonical paths resolve ".." and links, so a heading such as "../x" resolves
                // outside the newsletter folder, returns null and leads to the failure toast.
                if (!filePathLocal.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // An existing file is treated as complete and opened without downloading again.
            if(filePathLocal.exists()){
                return specificFilePath;
            }

            // Declared outside the try so the cleanup after the catches can close whichever stream
            // was opened.
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);

                URLConnection connection = url.openConnection();
                connection.connect();

                // download the file
                input = new BufferedInputStream(connection.getInputStream(),
                        8192);

                // Output stream
                output = new FileOutputStream(specificFilePath);

                // Copies in 1 KB chunks from an 8 KB buffered stream. Any exception below ends in
                // null and the failure toast, with the part written so far deleted.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return specificFilePath;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only when an exception skipped the return above; removes any partial file so
            // the exists check will not open it later.
            filePathLocal.delete();
            return null;
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String filePath) {
            // Guarded because onPause may already have dismissed the dialog or replaced it.
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (filePath == null) {
                Toast.makeText(context, "File could not be downloaded", Toast.LENGTH_LONG).show();
                return;
            }

            File file = new File(filePath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The FileProvider authority is the package name, so a provider with that exact
            // authority, covering this folder, must be declared or getUriForFile throws
            // IllegalArgumentException.
            intent.setDataAndType(
                    FileProvider.getUriForFile(
                            context,
                            context.getApplicationContext().getPackageName(),
                            file),
                    "application/pdf");
            // Grants the chosen viewer read access to the content URI for this launch only.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Open File");
            // With no app able to show the chooser, the failure is ignored and nothing is shown.
            try {
                context.startActivity(chooser);

            } catch (ActivityNotFoundException e) {
                return;
            }
        }
    }

}

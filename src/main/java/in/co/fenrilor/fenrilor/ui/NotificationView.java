/*
 * Shows one notification passed in as a serialized NotificationModel. onCreate reads the model
 * from the arguments, and onStart fills in the description and, for type 2, reveals the network
 * image with share and download buttons. Both buttons go through checkUserPermission, which acts
 * only when external-storage write permission is already granted and otherwise asks for it.
 * Download and share both take the bitmap already shown in the image view and write it through
 * storeBitmapToGallery as a JPEG named after the last URL path segment. Share then hands the
 * returned content URI to a chooser. The host activity must be a HomeScreenActivity.
 */
package in.co.fenrilor.fenrilor.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import in.co.fenrilor.fenrilor.R;
import in.co.fenrilor.fenrilor.models.NotificationModel;
import in.co.fenrilor.fenrilor.sharedprefs.BARCSharedPrefs;
import in.co.fenrilor.fenrilor.utils.ImageCacheManager;
import com.android.volley.toolbox.NetworkImageView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;

/**
 * A simple {@link BaseFragment} subclass.
 * Use the {@link NotificationView#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NotificationView extends BaseFragment {

    // the fragment initialization parameter
    private static final String ARG_NOTIFICATION_MODEL = "notificationModel";

    /**
     * Read from the arguments in onCreate. It stays null when no arguments were set, and onStart
     * then reports a toast instead of rendering.
     */
    private NotificationModel mNotificationModel;

    /**
     * Host activity kept from onAttach and used as the toast context in onStart.
     */
    private HomeScreenActivity mActivity;

    private NetworkImageView mNotificationImageView;

    private TextView mNotificationDescription;

    private Button mNotificationButton;

    private ScrollView mScrollView;

    private ImageView mShareImage;

    private ImageView mDownloadBtn;
    public static final String NOTIFICATION_VIEW = "notificationView";
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int RC_PERMISSION = 100;

    SharedPreferences sharedPreferences;
    public NotificationView() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param notificationModel an instance of {@link NotificationModel}.
     * @return A new instance of fragment NotificationView.
     */
    public static NotificationView newInstance(NotificationModel notificationModel) {
        // The model is stored in the arguments bundle, which the framework keeps when it recreates
        // the fragment, so onCreate can read it back.
        NotificationView fragment = new NotificationView();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NOTIFICATION_MODEL, notificationModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mNotificationModel = (NotificationModel) getArguments().getSerializable(ARG_NOTIFICATION_MODEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are looked up here and first used in onStart, which runs after the view
        // exists.
        mNotificationImageView = view.findViewById(R.id.notificationImageView);
        mNotificationDescription = view.findViewById(R.id.notificationDescription);
        mNotificationButton = view.findViewById(R.id.notificationButton);
        mScrollView = view.findViewById(R.id.scrollView);
        mShareImage = view.findViewById(R.id.shareImageBtn);
        mDownloadBtn = view.findViewById(R.id.downloadImage);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a HomeScreenActivity; any other host throws
        // ClassCastException here.
        mActivity = (HomeScreenActivity) context;
        sharedPreferences = BARCSharedPrefs.getInstance(context);
       ((HomeScreenActivity) getActivity()).showBackIcon(true);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The model is null when the fragment was built without arguments, and then nothing else
        // is shown.
        if (mNotificationModel == null) {
            Toast.makeText(mActivity, R.string.notificationError, Toast.LENGTH_LONG).show();
            return;
        }
        long notificationTypeId = mNotificationModel.getNotificationTypeID();

        // Type 2 adds the image and its buttons, and type 3 calls the survey hook. Any other type
        // shows only the text set below.
        if (notificationTypeId == 2) {
            enableNotificationImageView();
        } else if (notificationTypeId == 3) {
            enableNotificationSurveyView();
        }

        mNotificationDescription.setText(mNotificationModel.getNotificationText());
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableNotificationImageView() {
        // Captured as final so both click listeners use the same URL.
        final String imageUrl = mNotificationModel.getNotificationImagePath();
        mNotificationImageView.setVisibility(View.VISIBLE);
        mDownloadBtn.setVisibility(View.VISIBLE);

         // The image loads asynchronously through the shared image loader. Until it arrives
         // getDrawable() can return null, which downloadImage and shareImage check.
         mNotificationImageView.setImageUrl(imageUrl,ImageCacheManager.getInstance().getImageLoader());
        mShareImage.setVisibility(View.VISIBLE);
        mShareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUserPermission(imageUrl,true);

            }
        });


        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUserPermission(imageUrl,false);
            }
        });
    }
    public void checkUserPermission(String url,boolean isForShare){

        // When permission is missing only the request is made and the chosen action does not run.
        // After a grant the user has to tap the button again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            requestPermission();
        else if(isForShare)
            shareImage(url);
        else
            downloadImage(url);
    }

    //handle permission
    public void requestPermission() {

        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},RC_PERMISSION);

      }

      @Override
      public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case RC_PERMISSION:
                // A grant returns with nothing more. A denial, or the empty result arrays of a
                // cancelled request, shows the alert.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    return;
                showAlert();
                break;

        }
      }
    /**
     * Explains the denial. OK opens the app's system settings page, where the permission can be
     * granted by hand, and Cancel just closes the dialog.
     */
    private void showAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_err)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showSettingsScreen();
                }
                })
                .setNegativeButton(R.string.text_cancel, null);

        alertDialogBuilder.show();
    }
    private void showSettingsScreen() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI for this app makes the settings action open this app's own details page.
        i.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivity(i);
    }

    private void downloadImage(String url){
        String fileName = "";
        URL imageUrl = null;
        try {
            imageUrl = new URL(url);
            String urlName = imageUrl.getPath();
            // The file name is the last path segment, e.g. path /img/banner.png gives banner.png.
            // If the URL does not parse, the name stays empty and storeBitmapToGallery returns
            // null.
            fileName = urlName.substring(urlName.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Uses the bitmap already decoded in the view rather than fetching the URL again. A null
        // drawable means the image has not loaded yet.
        BitmapDrawable drawable = (BitmapDrawable)mNotificationImageView.getDrawable();
        if(drawable==null){
            Toast.makeText(getActivity(), R.string.imageLoadErr, Toast.LENGTH_SHORT).show();
           return;
        }
        Bitmap bitmap = drawable.getBitmap();
        if(bitmap!=null) {
            // A null result, from an empty name or a failed write, shows no message at all.
            if(storeBitmapToGallery(bitmap, fileName)!=null)
                Toast.makeText(getContext(), R.string.downloadSuccess, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getActivity(), R.string.imageLoadErr, Toast.LENGTH_SHORT).show();
    }

    private void shareImage(String url) {
        String fileName = "";
        URL imageUrl = null;
        try {
            imageUrl = new URL(url);
            String urlName = imageUrl.getPath();
            fileName = urlName.substring(urlName.lastIndexOf('/') + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BitmapDrawable drawable = (BitmapDrawable)mNotificationImageView.getDrawable();
        if(drawable==null){
            Toast.makeText(getActivity(), R.string.imageLoadErr, Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap bitmap = drawable.getBitmap();
        // A null URI from the store step is reported by showShareOption with the share-error
        // toast.
        if(bitmap!=null)
            showShareOption(storeBitmapToGallery(bitmap, fileName));
        else
            Toast.makeText(getActivity(), R.string.imageLoadErr, Toast.LENGTH_SHORT).show();

    }

    private void showShareOption(Uri bmpUri) {
        if(bmpUri == null) {
            Toast.makeText(getActivity(), R.string.imageShareErr, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        // Lets the receiving app read the FileProvider URI without holding storage permission
        // itself.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    // Method to save an image to external storage
    private Uri storeBitmapToGallery(Bitmap bitmap, String fileName ){
        // Returns null for a null bitmap, an empty name or any IOException below. Otherwise it
        // returns the content URI of the app-specific copy.
        if(bitmap ==null || fileName.isEmpty())
            return null;

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Always encodes JPEG at quality 100, whatever the source format, and holds the whole
        // encoded image in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The parent folder is made before the images folder because mkdir creates only one level.
        File appFile = new File(getActivity().getExternalFilesDir(null) + "/BARC/");
        if(!appFile.exists()){
            appFile.mkdir();
        }
        File appImgFile = new File(getActivity().getExternalFilesDir(null) + "/BARC/images");
        if(!appImgFile.exists()){
            appImgFile.mkdir();
        }
        // ".jpg" is appended to the name as given, so banner.png is stored as banner.png.jpg. A
        // file already at that path is overwritten.
        File file = new File(getActivity().getExternalFilesDir(null) + "/BARC/images/"+ fileName +".jpg");
        File publicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator+""+fileName+".jpg");
        try {

            // The bytes are written first; the createNewFile calls after this return false for
            // files that already exist.
            DataOutputStream stream = new DataOutputStream(new FileOutputStream(file));
          stream.write(bytes.toByteArray());
            stream.close();
            file.createNewFile();
            publicFile.createNewFile();


            // copy the app-private file into the public Pictures directory
            FileChannel src = new FileInputStream(file).getChannel();
            FileChannel dst = new FileOutputStream(publicFile).getChannel();
            // Asks for src.size() bytes from the private file, written starting at position 0 of
            // the public copy.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            ContentValues values = new ContentValues();

            // The MediaStore row points at the public copy's path, so gallery apps can list it.
            values.put(MediaStore.Images.Media.DATA, publicFile.getAbsolutePath());

            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            getActivity().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


            // The URI returned is for the app-specific file, not the public copy. The authority
            // has to match a FileProvider declared for the app, or getUriForFile throws.
            return FileProvider.getUriForFile(getActivity().getApplicationContext(), "in.co.fenrilor.fenrilor", file);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Survey notifications have no dedicated view.
    private void enableNotificationSurveyView() {

    }
}

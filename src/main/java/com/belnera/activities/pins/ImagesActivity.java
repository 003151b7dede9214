/*
 * Shows the documents of one pin in a grid and lets the user add files from the camera or a
 * content picker. onCreate reads the pin id, title and any cached docs from the intent extras,
 * then asks me() for the user's integrations: if the checked integration is present it shows the
 * cached docs or fetches them from the pin images endpoint, otherwise it shows the connect prompt.
 * A new file is put into mDocs at once and then uploaded. On success the list is fetched again,
 * and on failure the local entry is removed by its uri. mDocs is the shared list that the adapter
 * shows, that onSaveInstanceState stores and that the back press returns to the caller.
 */
package com.belnera.activities.pins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.chat.utils.ImageHelper;
import com.belnera.helpers.managers.SettingsHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Doc;
import com.belnera.retrofit.ImageFilePath;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ImagesActivity extends SPActivity {

    /**
     * These keys are used both for the launch intent extras and for the saved-state bundle, and
     * extractBundle reads them the same way from either.
     */
    public static final String PIN_ID = "PIN_ID";
    public static final String CONNECTED = "CONNECTED";
    public static final String DOCS = "DOCS";
    public static final String TITLE = "TITLE";

    @InjectView(R.id.toolbar)
    Toolbar mToolbar;

    @InjectView(R.id.progressBar)
    ProgressBar progressBar;

    @InjectView(R.id.gridView)
    GridView mGridView;

    @InjectView(R.id.emptyLayout)
    LinearLayout emptyLayout;

    @InjectView(R.id.connectLayout)
    LinearLayout connectLayout;

    /**
     * updateGrid replaces this list with whatever list it gets, and addFileToGrid appends to it,
     * so it can be a response body or a bundle's list rather than this initial one.
     */
    List<Doc> mDocs = new ArrayList<>();
    /**
     * Holds the thumbnail URLs whose Picasso load has started and not finished, only for remote
     * docs; maybeHideProgress decides from its size.
     */
    Set<String> urlsBeingLoaded = new HashSet<>();

    String pinId;
    String mTitle;

    /**
     * Set by addImage and read in onActivityResult when the picker result has no data uri.
     */
    private Uri mOutputFileUri;
    private ImageHelper imageHelper;

    /**
     * Comes from the extras or the saved state first and is then set by the me() result;
     * onCreateOptionsMenu uses it to show or hide the add item.
     */
    private boolean mDriveConnected = false;


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(DOCS, new ArrayList<Parcelable>(mDocs));
        outState.putString(PIN_ID, pinId);
        outState.putBoolean(CONNECTED, mDriveConnected);
        outState.putString(TITLE, mTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_images);
        // This runs after setContentView because the required view lookups need the inflated
        // layout.
        ButterKnife.inject(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle arguments = getIntent().getExtras();

        // Without extras, pinId stays null, so getCall returns null and getImages only shows the
        // empty layout.
        if (arguments != null) {
            extractBundle(arguments);
        }

        getSupportActionBar().setTitle(mTitle);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mDocs directly, which matches the adapter because
                // updateGrid always builds the adapter from the same list it stores in mDocs.
                openImage(mDocs.get(position));
            }
        });

        imageHelper = new ImageHelper(this);
        me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                // When connected, the docs are loaded (without a request if cached ones exist);
                // otherwise the connect prompt replaces the empty message.
                if (result.integrations.contains("GoogleDrive")) {
                    mDriveConnected = true;
                    getImages(false);
                } else {
                    mDriveConnected = false;
                    connectLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }

                // Rebuilds the menu so that onCreateOptionsMenu applies the new mDriveConnected to
                // the add item.
                invalidateOptionsMenu();
            }
        });
    }

    void extractBundle(Bundle arguments) {
        pinId = arguments.getString(PIN_ID);
        mDriveConnected = arguments.getBoolean(CONNECTED, false);
        mTitle = arguments.getString(TITLE, "");

        // mDocs is replaced only when the bundle holds a list; otherwise the current list is kept.
        ArrayList<Doc> d = arguments.getParcelableArrayList(DOCS);
        if (d != null) {
            mDocs = d;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so saved values overwrite those read from the intent extras.
        extractBundle(savedInstanceState);
    }

    public void initViews() {

    }

    @OnClick(R.id.seeHowButton)
    void seeHow() {
        String url = SettingsHelper.getInstance().setting("connect_google_drive");
        Intent implicit = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(implicit);
    }

    /**
     * Requests from the server only when mDocs is empty or force is set; for example, after an
     * upload force is true, so the list is fetched even though mDocs holds the local entry.
     */
    void getImages(boolean force) {
        if (mDocs == null || mDocs.size() == 0 || force) {

            Call<List<Doc>> call = getCall();
            if (call == null) {
                emptyLayout.setVisibility(View.VISIBLE);
                return;
            }

            progressBar.setVisibility(View.VISIBLE);

            call.enqueue(new Callback<List<Doc>>() {
                @Override
                public void onResponse(Call<List<Doc>> call, Response<List<Doc>> response) {
                    // Any status below 400 counts as success; errors and failures only hide the
                    // progress bar and leave the grid as it was.
                    if (response.code() < 400) {
                        // The progress bar stays visible here unless the list is empty; the
                        // thumbnail callbacks hide it through maybeHideProgress.
                        updateGrid(response.body());
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<Doc>> call, Throwable t) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            updateGrid(mDocs);
        }
    }

    /**
     * Returns null without a pin id; otherwise it builds a new service with the current auth token
     * on every call.
     */
    Call<List<Doc>> getCall() {
        if (pinId == null) {
            return null;
        }

        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        return service.pinImages(pinId);
    }

    void openImage(Doc doc) {
        Intent intent = new Intent(this, ImageActivity.class);
        intent.putExtra("DOC", doc);
        // The deleted case in onActivityResult checks only resultCode, not this request code.
        startActivityForResult(intent, 123);
    }

    void addImage() {
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "images" + File.separator);
        root.mkdirs();
        // The millisecond timestamp gives each call its own name, of the form image_<millis>.jpg.
        final String fname = "image_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        mOutputFileUri = Uri.fromFile(sdImageMainDirectory);

        // The camera intent goes in as an initial intent, so the chooser offers it next to the
        // apps that handle the content request.
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
        cameraIntents.add(captureIntent);

        final String[] ACCEPT_MIME_TYPES = {
                "application/pdf",
                "image/*"
        };

        Intent i = new Intent();
        i.setType("image/*,application/pdf");
        i.setAction(Intent.ACTION_GET_CONTENT);
        // The type string alone does not list both types, so EXTRA_MIME_TYPES names PDFs and
        // images separately.
        i.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);

        Intent chooserIntent = Intent.createChooser(i, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // onActivityResult handles only this request code in its RESULT_OK branch.
        startActivityForResult(chooserIntent, 9999);
    }

    /**
     * Stores the list as mDocs, sets the overlays and always builds a new adapter; for a non-empty
     * list the progress bar is left to the thumbnail callbacks.
     */
    void updateGrid(List<Doc> docs) {
        mDocs = docs;

        // An empty list shows the empty overlay over an empty grid.
        if (mDocs.size() == 0) {
            progressBar.setVisibility(View.GONE);
            connectLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            mGridView.setAdapter(new ImageAdapter(this, docs));
        } else {
            connectLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);

            ImageAdapter adapter = new ImageAdapter(this, docs);
            mGridView.setAdapter(adapter);
        }
    }

    /**
     * The local entry has a localUri and a fileName but no fileId; that uri is what a failed
     * upload and a delete result use to find it.
     */
    void addFileToGrid(File file, Uri uri) {
        Doc doc = new Doc();
        doc.localUri = uri;
        doc.fileName = file.getName();

        mDocs.add(doc);

        updateGrid(mDocs);
    }

    void uploadFile(File file, Uri uri) {

        final String mime = getContentResolver().getType(uri);
        RequestBody requestFile;

        // When the resolver gives no type, the file takes the image branch below.
        if (mime != null && mime.equals("application/pdf")) {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        } else {
            Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (bmp != null) {
                // Images are re-encoded as JPEG at quality 70, so the bytes sent differ from the
                // file; for example, a PNG goes up as JPEG bytes under its own name.
                bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), bos.toByteArray());
            } else {
                // Not decodable (e.g. a PDF whose type is unknown): it goes up unchanged.
                requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            }
        }

        // MultipartBody.Part is used to send also the actual file name
        MultipartBody.Part body = MultipartBody.Part.createFormData("picture", file.getName(), requestFile);

        // With no pin id, nothing is sent and the local entry stays in the grid.
        Call<Doc> call = getSaveCall(body);

        if (call != null) {
            call.enqueue(new Callback<Doc>() {
                @Override
                public void onResponse(Call<Doc> call, Response<Doc> response) {
                    // Only codes up to 205 count as success; for example, 201 succeeds while 206
                    // or 400 fails.
                    if (response.code() > 205) {
                        handleFailedUpload();
                        return;
                    }

                    ToastHelper.makeSingletoneToast("Image uploaded");
                    // Fetching with force replaces the local entry with the server's list.
                    getImages(true);
                }

                // Builds a new list without the entries whose localUri equals the uploaded uri,
                // and updateGrid makes that list the new mDocs.
                private void handleFailedUpload() {
                    List<Doc> docs = new ArrayList<>();
                    for (Doc d : mDocs) {
                        if (!uri.equals(d.localUri)) {
                            docs.add(d);
                        }
                    }

                    updateGrid(docs);

                    ToastHelper.makeSingletoneToast("Image upload failed");
                }

                @Override
                public void onFailure(Call<Doc> call, Throwable t) {
                    handleFailedUpload();
                }
            });
        }
    }

    /**
     * Follows the same pattern as getCall, but for the upload endpoint.
     */
    Call<Doc> getSaveCall(MultipartBody.Part body) {
        if (pinId == null) {
            return null;
        }

        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        return service.uploadPinDoc(pinId, body);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (resultCode == RESULT_OK) {
            if (requestCode == 9999) {

                final boolean isCamera;

                // A result without a data uri is taken as the camera case, which then uses
                // mOutputFileUri.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    isCamera = action == null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }

                Uri selectedImageUri;
                if (isCamera) {
                    selectedImageUri = mOutputFileUri;
                } else {
                    selectedImageUri = data == null ? null : data.getData();
                }

                if (selectedImageUri != null) {
                    // A null path makes the selection drop silently, with no entry and no upload.
                    final String selectedImagePath = ImageFilePath.getPath(this, selectedImageUri);

                    if (selectedImagePath != null) {
                        File file = new File(selectedImagePath);

                        // The entry is added before the upload so it shows at once and so a failed
                        // upload can remove it by the same uri.
                        addFileToGrid(file, selectedImageUri);
                        uploadFile(file, selectedImageUri);
                    }
                }
            }
        } else if (resultCode == ImageActivity.RESULT_DELETED) {

            // Entries are matched by fileId for server docs or by localUri for local ones; because
            // && binds tighter than ||, each null check guards only its own comparison.
            Doc deletedDoc = data.getParcelableExtra("DOC");

            Iterator<Doc> it = mDocs.iterator();
            while (it.hasNext()) {
                Doc d = it.next();

                if (d.fileId != null && d.fileId.equals(deletedDoc.fileId) || d.localUri != null && d.localUri.equals(deletedDoc.localUri)) {
                    it.remove();
                }
            }

            updateGrid(mDocs);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The current docs go back to the caller under DOCS with RESULT_OK; the toolbar home
        // button takes this path too.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(DOCS, new ArrayList<Parcelable>(mDocs));
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.images, menu);
        // The add action is taken to be the first item of the menu resource, and it stays hidden
        // until the drive integration is found.
        MenuItem add = menu.getItem(0);
        add.setVisible(mDriveConnected);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_add:
                addImage();
                return true;
            // This case has no return, so after onBackPressed it also reaches the super call.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each grid cell is cast to ImageView, so the root of images_grid_item must be an ImageView.
     */
    public class ImageAdapter extends ArrayAdapter<Doc> {
        private LayoutInflater inflater;

        public ImageAdapter(Context c, List<Doc> docs) {
            super(c, R.layout.images_grid_item, docs);
            inflater = LayoutInflater.from(c);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.images_grid_item, parent, false);
            }

            Doc image = getItem(position);

            // Local images load from their uri, other local files only get a gray background, and
            // remote docs load a thumbnail that is tracked in urlsBeingLoaded.
            if (image.localUri != null) {
                if (image.isImage()) {
                    Picasso.with(getContext())
                            .load(image.localUri)
                            .fit()
                            .centerCrop()
                            .into((ImageView) convertView);
                } else {
                    convertView.setBackgroundColor(Color.GRAY);
                }
            } else {
                final String url = image.getThumbnailUrl();

                // The URL is recorded before the load starts so the progress bar stays up until a
                // callback removes it; because this is a set, a URL shown twice counts once.
                urlsBeingLoaded.add(url);

                convertView.setBackgroundColor(getResources().getColor(R.color.light_gray));

                com.squareup.picasso.Callback cb = new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d("loaded", position + ": " + url);
                        urlsBeingLoaded.remove(url);
                        maybeHideProgress();
                    }

                    @Override
                    public void onError() {
                        urlsBeingLoaded.remove(url);
                        maybeHideProgress();
                    }
                };

                convertView.setTag(cb);

                Picasso.with(getContext())
                        .load(url)
                        .fit()
                        .centerCrop()
                        .into((ImageView) convertView, cb);
            }

            return convertView;
        }
    }

    /**
     * Hides when fewer than two URLs are pending; for example, with {a, b} pending it stays, and
     * once a finishes and leaves {b} it hides.
     */
    void maybeHideProgress() {
        if (urlsBeingLoaded.size() < 2) {
            progressBar.setVisibility(View.GONE);
        }
    }
}

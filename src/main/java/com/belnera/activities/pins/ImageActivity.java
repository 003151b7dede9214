package com.belnera.activities.pins;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Doc;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.squareup.picasso.Picasso;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one pin document given as the "DOC" extra: an image in full, or a PDF to open in a viewer.
 * Delete removes it and answers result 9 with the same "DOC".
 */
public class ImageActivity extends SPActivity {

    public static final int RESULT_DELETED = 9;

    Doc mDoc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDoc = getIntent().getParcelableExtra("DOC");
        getSupportActionBar().setTitle(mDoc.fileName);

        ImageView imageView = findViewById(R.id.image_view);
        if (mDoc.isImage()) {
            Picasso.with(this)
                    .load(mDoc.localUri != null ? mDoc.localUri : Uri.parse(mDoc.getImageUrl()))
                    .into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
            View openButton = findViewById(R.id.open_document_button);
            openButton.setVisibility(View.VISIBLE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDocument();
                }
            });
        }
    }

    private void openDocument() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mDoc.localUri != null) {
            intent.setDataAndType(mDoc.localUri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse(mDoc.getPDFUrl()));
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeSingletoneToast("No app can open this document");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setMessage("Delete this document?")
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void delete() {
        // A document shown from the device only has not reached the server.
        if (mDoc.localUri != null) {
            deleted();
            return;
        }
        getDeleteCall().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response.code() < 400) {
                    deleted();
                } else {
                    ToastHelper.makeSingletoneToast("The document could not be deleted");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ToastHelper.makeSingletoneToast("The document could not be deleted");
            }
        });
    }

    private void deleted() {
        Intent data = new Intent();
        data.putExtra("DOC", mDoc);
        setResult(RESULT_DELETED, data);
        finish();
    }

    Call<String> getDeleteCall() {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        return service.deletePinDoc(mDoc.id);
    }
}

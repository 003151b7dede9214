/*
 * Points the base images screen at company documents: listing, uploading and opening them all use
 * the company variants. Each network call builds a service carrying the local user's auth token. A
 * document is opened in CompanyImageActivity, so a delete from there also goes to the company
 * endpoint.
 */
package com.belnera.activities.pins;

import android.content.Intent;

import com.belnera.models.LocalUser;
import com.belnera.retrofit.Doc;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;

public class CompanyImagesActivity extends ImagesActivity {
    @Override
    Call<Doc> getSaveCall(MultipartBody.Part body) {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        // The multipart body is passed through as built by the base class; the call is returned
        // unexecuted for the caller to run.
        return service.uploadCompanyDoc(body);
    }

    @Override
    Call<List<Doc>> getCall() {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        return service.companyDocs();
    }

    @Override
    void openImage(Doc doc) {
        // The whole Doc goes under the key DOC, and the screen is opened for a result with request
        // code 123.
        Intent intent = new Intent(this, CompanyImageActivity.class);
        intent.putExtra("DOC", doc);
        startActivityForResult(intent, 123);
    }
}

/*
 * Uses the company documents endpoint, with the local user's auth token, for the delete request of
 * the document the base image screen shows.
 */
package com.belnera.activities.pins;

import com.belnera.models.LocalUser;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import retrofit2.Call;

/**
 * Supplies only the delete call; the rest of the image screen comes from ImageActivity.
 */
public class CompanyImageActivity extends ImageActivity {
    @Override
    Call<String> getDeleteCall() {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        return service.deleteCompanyDoc(mDoc.id);
    }
}

/*
 * Keeps a local Realm copy of field definitions in step with the server. fields() returns the
 * stored fields and starts a background fetch when none are stored or needsRefresh is set; lookups
 * by id, name or type read only the local copy. fetchFields loads the list, upserts each entry in
 * one transaction, then deletes stored fields the reply no longer holds. The refreshing flag stops
 * a second fetch while one is in flight.
 */
package com.belnera.helpers.managers;

import android.content.Context;

import com.belnera.models.LocalUser;
import com.belnera.realm.Field;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

public class FieldHelper {
    /**
     * One Realm opened in the constructor and closed only in finalize, used by every query and
     * write here.
     */
    Realm realm;
    private static FieldHelper instance;
    private Context context;
    private boolean refreshing;

    /**
     * Public so callers can force the next fields() call to fetch; cleared only by a reply below
     * 400.
     */
    public boolean needsRefresh;

    public FieldHelper(Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void finalize() throws Throwable {
        realm.close();
        super.finalize();
    }

    public static void initialize(Context context) {
        instance = new FieldHelper(context);
    }

    public static FieldHelper getInstance(){
        return instance;
    }

    public List<Field> fields() {
        RealmResults<Field> results = realm.where(Field.class).findAll();
        if (needsRefresh(results)) fetchFields();
        // Returns at once without waiting for the fetch; as live Realm results, the list picks up
        // the saved fields once the fetch commits.
        return results;
    }

    public Field field(int definitionId) {
        return realm.where(Field.class).equalTo("id", definitionId).findFirst();
    }

    public Field fieldByName(String name) {
        return realm.where(Field.class).equalTo("name", name).findFirst();
    }

    public Field fieldByType(String type) {
        return realm.where(Field.class).equalTo("type", type).findFirst();
    }

    public List<String> idsByNames(List<String> names){
        List<String> res = new ArrayList<>();
        for(String name:names){
            Field f = fieldByName(name);
            if(f != null){
                // Output keeps one entry per input name in the same order; a name with no stored
                // field yields "0", e.g. a known name with id 12 then an unknown one gives ["12",
                // "0"].
                res.add(""+f.id);
            }else{
                res.add("0");
            }
        }
        return res;
    }

    private boolean needsRefresh(List<Field> fields) {
        return fields.isEmpty() || needsRefresh;
    }

    public void fetchFields() {
        if (refreshing) return;
        refreshing = true;

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<List<com.belnera.retrofit.Field>> call = service.fields();
        call.enqueue(new retrofit2.Callback<List<com.belnera.retrofit.Field>>() {
            @Override
            public void onResponse(Call<List<com.belnera.retrofit.Field>> call, Response<List<com.belnera.retrofit.Field>> response) {
                // Any code below 400 counts as success, and the body is saved as the new set of
                // fields.
                if (response.code() < 400) {
                    needsRefresh = false;
                    saveFields(response.body());
                }
                // refreshing is reset on every reply and on failure, so later calls can fetch
                // again.
                refreshing = false;
            }
            @Override
            public void onFailure(Call<List<com.belnera.retrofit.Field>> call, Throwable t){
                refreshing = false;
            }
        });
    }

    private void saveFields(List<com.belnera.retrofit.Field> fields) {
        final Set<Integer> ids = new HashSet<>();
        realm.beginTransaction();
        for(com.belnera.retrofit.Field f : fields) {
            ids.add(f.id);
            // Existing rows are found by id and updated; new ids get a row created with that
            // primary key.
            Field field = realm.where(Field.class).equalTo("id", f.id).findFirst();
            if (field == null) {
                field = realm.createObject(Field.class, f.id);
            }
            field.name = f.name;
            field.type = f.type;
            field.sectionIsBuiltIn = f.sectionIsBuiltIn;
            field.settings = f.settings;
            // CheckBox fields always get the two options "Yes" and "No", whatever the server sent.
            if(field.type.equalsIgnoreCase("CheckBox")){
                field.settings = "Yes\nNo";
            }
            field.order = f.order;
            realm.insertOrUpdate(field);
        }
        realm.commitTransaction();

        // Remove locally stored fields that the server no longer returns
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<Field> result = realm.where(Field.class).findAll();
                for(Field f:result){
                    if(!ids.contains(f.id)){
                        f.deleteFromRealm();
                    }
                }
            }
        });
    }
}

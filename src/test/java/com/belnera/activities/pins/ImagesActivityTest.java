/*
 * Tests for a pin's image list and the company document list. Each test drives the app through a
 * fresh Driver against its server store. The tests read the store's JSON objects directly, so
 * upload and delete results are checked on the server's side as well as on the screen. pick
 * answers the add item's picker with a file URI, and openAndDelete opens the first tile and
 * deletes it; both act on whichever activity is current.
 */
package com.belnera.activities.pins;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import com.belnera.Driver;
import com.belnera.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pin's images and the company documents: listed, uploaded, opened and deleted; without Google
 * Drive only the explanation shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesActivityTest {

    /**
     * Replaced partway through one test, so tearDown always stops the Driver in use at the end.
     */
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void aPinsImageIsUploadedListedOpenedAndDeleted() throws Exception {
        home("manager@acme.test", "secret1");
        // A live reference into the server store: arrays read from it later in the test show what
        // the server did in the meantime.
        JsonObject pin = company().getAsJsonArray("pins").get(0).getAsJsonObject();
        driver.launch(new Intent(driver.current(), PinDetailActivity.class).putExtra("pin_id", pin.get("id").getAsString()));
        driver.click("pin_details_images_section");
        assertTrue(driver.show().contains("No documents yet"));
        // The bar is expected to be hidden once the empty list has loaded, not left spinning.
        assertEquals(View.GONE, driver.current().findViewById(R.id.progressBar).getVisibility());

        pick(photo(driver.current()));
        // Read once after the upload and checked again after the delete, so the delete must shrink
        // this same array for the count to reach 0.
        JsonArray stored = pin.getAsJsonArray("images");
        assertEquals(1, stored.size());
        assertEquals("roof.jpg", stored.get(0).getAsJsonObject().get("fileName").getAsString());
        // The uploader's name comes from the signed-in manager account, not from the file.
        assertEquals("Maria Lopez", stored.get(0).getAsJsonObject().get("addedBy").getAsString());
        assertEquals(1, grid().getCount());

        openAndDelete();
        assertEquals(0, stored.size());
        assertTrue(driver.show().contains("No documents yet"));
    }

    @Test
    public void companyDocumentsAreListedOpenedAndDeletedWithDriveOnly() throws Exception {
        home("manager@acme.test", "secret1");
        // The TITLE extra is optional: the rep's launch further down omits it.
        driver.launch(new Intent(driver.current(), CompanyImagesActivity.class).putExtra("TITLE", "Company Docs"));
        assertEquals(1, grid().getCount());
        openAndDelete();
        // Deleting through ImageActivity removes the entry from the company's "docs" array on the
        // server.
        assertEquals(0, company().getAsJsonArray("docs").size());

        // Stops the manager's run before starting a second Driver for the rep account.
        driver.stop();
        driver = new Driver();
        home("rep@acme.test", "secret2");
        driver.launch(new Intent(driver.current(), CompanyImagesActivity.class));
        // For this account only the connect layout is shown, and the add item stays hidden, so
        // nothing can be uploaded.
        assertTrue(driver.current().findViewById(R.id.connectLayout).isShown());
        assertFalse(((Toolbar) driver.current().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_add).isVisible());
    }

    @Test
    public void aPinGoneFromTheServerStopsTheProgressAndItsFailedUploadLeavesNoTile() throws Exception {
        home("manager@acme.test", "secret1");
        // Removes the pin from the server before the screen opens, so its lookup finds nothing.
        String id = company().getAsJsonArray("pins").remove(0).getAsJsonObject().get("id").getAsString();
        Activity images = driver.launch(new Intent(driver.current(), ImagesActivity.class).putExtra(ImagesActivity.PIN_ID, id));
        // Even with the pin gone, loading must end with the progress bar hidden.
        assertEquals(View.GONE, images.findViewById(R.id.progressBar).getVisibility());

        pick(photo(images));
        // The failed upload shows a toast and adds no tile to the grid.
        assertEquals("Image upload failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid().getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPdfOfUnknownTypeIsUploadedAsItIs() throws Exception {
        home("manager@acme.test", "secret1");
        JsonObject pin = company().getAsJsonArray("pins").get(0).getAsJsonObject();
        Activity images = driver.launch(new Intent(driver.current(), ImagesActivity.class).putExtra(ImagesActivity.PIN_ID, pin.get("id").getAsString()));
        File pdf = new File(images.getCacheDir(), "quote.pdf");
        // These bytes are not an image, and the stored content equals the raw text, so the file
        // was sent unchanged.
        Files.write(pdf.toPath(), "%PDF-1.4 quote".getBytes(StandardCharsets.UTF_8));

        pick(pdf);
        JsonObject stored = pin.getAsJsonArray("images").get(0).getAsJsonObject();
        assertEquals("quote.pdf", stored.get("fileName").getAsString());
        assertEquals("%PDF-1.4 quote", stored.get("content").getAsString());
    }

    /**
     * Writes an 8x8 RGB JPEG named roof.jpg into the activity's cache directory; that name is the
     * fileName the first test expects on the server.
     */
    private static File photo(Activity images) throws Exception {
        File photo = new File(images.getCacheDir(), "roof.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    /** Adds the file through the add item, as the device's picker would answer with its file URI. */
    private void pick(File file) {
        // The add item starts an activity for result; its intent is taken from the shadow and
        // answered with RESULT_OK and the file's URI, as a picker would.
        Activity images = driver.current();
        shadowOf(images).clickMenuItem(R.id.action_add);
        Intent chooser = shadowOf(images).getNextStartedActivityForResult().intent;
        shadowOf(images).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs the pending work so the upload has reached the server before any assertion.
        driver.settle();
    }

    private void openAndDelete() {
        // Clicks the first tile at position 0, so the grid must hold at least one item.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        driver.settle();
        assertTrue(driver.current() instanceof ImageActivity);
        // Delete asks for confirmation; clicking the dialog's "Delete" button completes it.
        driver.menu(R.id.action_delete);
        driver.click("Delete");
    }

    private void home(String email, String password) {
        driver.signIn(email, password);
        // Every test starts from the home screen after signing in.
        driver.launch(HomeActivity.class);
    }

    private GridView grid() {
        return (GridView) driver.current().findViewById(R.id.gridView);
    }

    /**
     * The company's JSON object inside the server store, shared with the running app.
     */
    private JsonObject company() {
        return driver.server.store().company("Acme Roofing");
    }
}

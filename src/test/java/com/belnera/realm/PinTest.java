/*
 * Checks twoLineAddress and retroPin on Pin objects made without Realm; pin() gives the three
 * RealmList fields empty lists.
 */
package com.belnera.realm;

import com.belnera.helpers.misc.SDDefine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.RealmList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The pin's address lines and its server form.
 */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    private static Pin pin() {
        Pin pin = new Pin();
        pin.history = new RealmList<>();
        pin.customValues = new RealmList<>();
        pin.appointments = new RealmList<>();
        return pin;
    }

    @Test
    public void twoLineAddressSkipsEmptyParts() {
        Pin pin = pin();
        pin.houseNumber = "12";
        pin.street = "Main St";
        pin.unit = "4";
        pin.city = "Springfield";
        pin.state = "IL";
        pin.zip = "62701";
        // The format is "house street #unit ", then a newline, then "city, state zip", with a
        // space kept before the newline.
        assertEquals("12 Main St #4 \nSpringfield, IL 62701", pin.twoLineAddress());

        pin.houseNumber = null;
        pin.unit = "";
        pin.city = null;
        // Null or empty parts drop out with their marks, so there is no "#" and no "city, ", while
        // the street line keeps its trailing space.
        assertEquals("Main St \nIL 62701", pin.twoLineAddress());
        pin.street = null;
        // With no house number or street, the first line and its newline go.
        assertEquals("IL 62701", pin.twoLineAddress());
    }

    @Test
    public void retroPinSendsServerFieldsButNoLocalId() throws Exception {
        Pin pin = pin();
        pin.id = "local-1";
        pin.isLocalId = true;
        pin.street = "Main St";
        pin.updateDate = SDDefine.getServerFormat().parse("2021-03-07T14:07:09.123");
        User user = new User();
        user.emailAddress = "rep@acme.test";
        pin.user = user;
        Field field = new Field();
        field.id = 7;
        CustomValue value = new CustomValue();
        value.field = field;
        value.stringValue = "Ann";
        pin.customValues.add(value);

        com.belnera.retrofit.Pin retro = pin.retroPin();
        // A local id is withheld, and an unset status goes out as an empty string.
        assertNull(retro.id);
        assertEquals("", retro.status);
        assertEquals("rep@acme.test", retro.userName);
        assertEquals("Main St", retro.location.street);
        // The update date is written back in the server format, with milliseconds kept.
        assertEquals("2021-03-07T14:07:09.123", retro.updateDate);
        // Each custom value goes as its field's id plus its string value.
        assertEquals(7, retro.customValues.get(0).definitionId);
        assertEquals("Ann", retro.customValues.get(0).value);

        pin.isLocalId = false;
        pin.updateDate = new Date();
        // Once the id is no longer local, it is sent.
        assertEquals("local-1", pin.retroPin().id);
    }
}

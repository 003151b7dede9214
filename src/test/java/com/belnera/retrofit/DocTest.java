/*
 * isImage goes by the file name, giving false for Contract.PDF and true for roof.jpg; niceDate
 * turns a server date into month/day/year without leading zeros and returns text it cannot parse
 * unchanged.
 */
package com.belnera.retrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A document's kind and date.
 */
@RunWith(RobolectricTestRunner.class)
public class DocTest {

    @Test
    public void kindAndNiceDate() {
        Doc doc = new Doc();
        doc.fileName = "Contract.PDF";
        doc.dateAdded = "2021-03-07T14:07:09";
        assertFalse(doc.isImage());
        assertEquals("3/7/2021", doc.niceDate());

        doc.fileName = "roof.jpg";
        doc.dateAdded = "yesterday";
        assertTrue(doc.isImage());
        assertEquals("yesterday", doc.niceDate());
    }
}

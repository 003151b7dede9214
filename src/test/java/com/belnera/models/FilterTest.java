package com.belnera.models;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The filter's server forms.
 */
public class FilterTest {

    @Test
    public void serverFormsJoinWithBarsAndJson() {
        Filter filter = new Filter(Arrays.asList("Sold", "Not Home"), null, null, Collections.singletonList("rep@acme.test"), null);
        assertEquals("Sold|Not Home", filter.getServerFormattedStatuses());
        assertEquals("rep@acme.test", filter.getServerFormattedUsers());
        assertEquals("[\"Sold\",\"Not Home\"]", filter.getSerializedStatuses());

        Filter empty = new Filter(null, null, null, null, null);
        assertEquals("", empty.getServerFormattedStatuses());
        assertEquals("", empty.getServerFormattedUsers());
        assertNull(empty.getSerializedUsers());
    }
}

package com.selvitro.kit;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbfSegmenterTest {

    /** K6: without its model asset (none ships) there is no segmenter, so no mask is made up. */
    @Test
    public void noModelNoSegmenter() {
        assertNull(AbfSegmenter.getInstance(RuntimeEnvironment.getApplication()));
    }
}

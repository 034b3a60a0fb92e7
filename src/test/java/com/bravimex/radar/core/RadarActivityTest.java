package com.bravimex.radar.core;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {
    @Test
    public void launch() {
        RadarActivity a = Robolectric.buildActivity(RadarActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNotEquals("", ((TextView) a.findViewById(R.id.tvReadoutRight)).getText().toString());
    }
}

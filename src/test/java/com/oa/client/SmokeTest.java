package com.oa.client;
import static org.junit.Assert.*;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmokeTest {
  @Test public void res() {
    assertEquals("OA Client", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    new android.support.v4.view.ViewPager(RuntimeEnvironment.getApplication());
  }
}

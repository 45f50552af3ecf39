/*
 * Walks the setup wizard one screen at a time. Each screen is opened from a VIEW intent resolved
 * through the package manager, a button is clicked, and the path of the next started intent is
 * checked. The first test goes from device init through the MAC check to choosing a box, then from
 * finishing to home. The second swaps Rx's computation scheduler for a TestScheduler to step the
 * check-status countdown in virtual seconds. Hooks are reset after each test.
 */
package com.sankuai.rigger.library.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meituan.android.common.statistics.Statistics;
import com.sankuai.rigger.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class WizardStepActivityTest {

    @After
    public void resetHooks() {
        // Restores the default schedulers so the replaced ones do not carry into later tests.
        RxJavaHooks.reset();
    }

    /** Starts the screen the way the app does: a VIEW intent that the manifest resolves. */
    static <T extends Activity> T open(String path) throws Exception {
        // The activity class comes from whatever the manifest resolves for this path, so an
        // unresolved path fails here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("icbox://app.example" + path));
        String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<T> cls = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Consumes the next started intent. If none was started, the call fails with a null pointer on
     * getData.
     */
    static String nextPath(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getData().getPath();
    }

    @Test
    public void stepsLeadFromDeviceInitToFinishingAndHome() throws Exception {
        DeviceInitActivity init = open("/device_init");
        TextView next = init.findViewById(R.id.btn_main);
        CheckBox checkBox = init.findViewById(R.id.checkbox);
        // The init screen's image animation must be running, and next stays disabled until the
        // checkbox is ticked.
        assertTrue(((AnimationDrawable) ((ImageView) init.findViewById(R.id.image_main)).getDrawable()).isRunning());
        assertFalse(next.isEnabled());
        checkBox.performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals("/check_mac", nextPath(init));

        CheckMacActivity checkMac = open("/check_mac");
        checkMac.findViewById(R.id.btn_main).performClick();
        assertEquals("/choose_control_box", nextPath(checkMac));

        FinishingActivity finishing = open("/finishing");
        finishing.findViewById(R.id.btn_main).performClick();
        Intent home = shadowOf(finishing).getNextStartedActivity();
        assertEquals("/main", home.getData().getPath());
        // Only the CLEAR_TOP and SINGLE_TOP bits are compared, so other flags on the home intent
        // do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
                home.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Test
    public void checkStatusCountsDownEightSecondsBeforeNext() throws Exception {
        final TestScheduler clock = new TestScheduler();
        // Timed work runs on the virtual clock, and io work runs at once on the calling thread, so
        // no real waiting is needed.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        CheckStatusActivity status = open("/check_status");
        shadowOf(Looper.getMainLooper()).idle();
        // A success snackbar shows on arrival, and next starts disabled with 8 s left.
        assertTrue(Screen.snackbarShows(status, R.string.cbox_control_box_config_success));
        TextView next = status.findViewById(R.id.btn_main);
        assertFalse(next.isEnabled());
        assertEquals("Next (8 s)", next.getText().toString());

        ((CheckBox) status.findViewById(R.id.checkbox)).performClick();
        // With the checkbox ticked, 3 virtual seconds leave 5 s and next still disabled. The
        // remaining 5 seconds enable it and drop the count from the label.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Next (5 s)", next.getText().toString());
        assertFalse(next.isEnabled());
        clock.advanceTimeBy(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isEnabled());
        assertEquals("Next", next.getText().toString());

        next.performClick();
        assertEquals("/finishing", nextPath(status));
        // The last click recorded on the statistics channel must end with the expected identifier
        // pair.
        assertTrue(Statistics.getChannel().clicks.get(Statistics.getChannel().clicks.size() - 1).endsWith("b_ssnmw9t1 c_tf4v89y6"));
    }
}

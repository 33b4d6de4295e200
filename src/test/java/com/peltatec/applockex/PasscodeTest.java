/*
 * Checks the screens that create the unlock secret: the guide's first four-digit passcode, and
 * SetUnlockPasswordActivity for a pattern or a PIN. Each test enters the secret twice through
 * Input, then reads back the stored value, the lock type number, the started service and the
 * visible prompts. When the two entries differ, nothing must be stored and the screen must return
 * to the first prompt.
 */
package com.peltatec.applockex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.locktools.applocks.R;
import com.peltatec.applockex.locker.lock.AppLockService;
import com.peltatec.applockex.locker.lock.PatternView;
import com.peltatec.applockex.locker.ui.activity.GuideActivity;
import com.peltatec.applockex.locker.ui.activity.SetUnlockPasswordActivity;
import com.peltatec.applockex.locker.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 4 and 5: the first passcode, and setting a pattern or a PIN. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Each Robolectric test starts with fresh app preferences, so a null read means nothing was
     * stored.
     */
    private final PrefUtils prefs = new PrefUtils(RuntimeEnvironment.getApplication());

    private static SetUnlockPasswordActivity setup(int passwordType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUnlockPasswordActivity.class);
        // A zero type sends no extra at all, and the pattern test shows that this case opens the
        // pattern screen. A type of 1 asks for a PIN and 2 asks for a pattern.
        if (passwordType != 0) intent.putExtra("password_type", passwordType);
        return Robolectric.buildActivity(SetUnlockPasswordActivity.class, intent).setup().get();
    }

    private static String startedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Returns the class name of the next started service, consuming it, or null when none was
        // started.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void guideStoresMatchingCodeAndOffersUninstallProtection() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View keypad = guide.findViewById(R.id.password_view);
        // The guide takes four digits as the first entry and then changes its prompt; the next
        // four digits confirm it.
        Input.press(keypad, "1", "2", "3", "4");
        assertEquals("Enter the passcode again", ((TextView) guide.findViewById(R.id.curr_tips)).getText().toString());
        Input.press(keypad, "1", "2", "3", "4");

        // A matching code is stored along with an empty pattern and lock type 1. The service
        // starts, and the uninstall-protection panel replaces the keypad panel.
        assertEquals("1234", prefs.getString(R.string.pref_key_password));
        assertEquals("", prefs.getString(R.string.pref_key_pattern));
        assertEquals(1, prefs.getLockType());
        assertEquals(AppLockService.class.getName(), startedService());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_prevent_uninstall).getVisibility());
        assertEquals(View.GONE, guide.findViewById(R.id.ll_password).getVisibility());
    }

    @Test
    public void guideMismatchShakesAndStartsOver() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        View keypad = guide.findViewById(R.id.password_view);
        // Eight digits give two entries, 1234 and 4321, which differ.
        Input.press(keypad, "1", "2", "3", "4", "4", "3", "2", "1");

        // The mismatch starts an animation on the key index view and brings back the first prompt
        // without storing a passcode.
        assertNotNull(guide.findViewById(R.id.password_key_index).getAnimation());
        assertEquals("Choose a 4-digit passcode", ((TextView) guide.findViewById(R.id.curr_tips)).getText().toString());
        assertNull(prefs.getString(R.string.pref_key_password));
        // Both codes are asked for again.
        Input.press(keypad, "5", "5", "5", "5", "5", "5", "5", "5");
        // The next eight digits again count as a first entry plus a confirmation, so 5555 is
        // stored.
        assertEquals("5555", prefs.getString(R.string.pref_key_password));
    }

    @Test
    public void patternDrawnTwiceIsStored() {
        SetUnlockPasswordActivity activity = setup(0);
        PatternView pattern = (PatternView) activity.findViewById(R.id.patternView);
        View next = activity.findViewById(R.id.btn_next);
        // The first draw followed by next clears the grid for the confirming draw.
        Input.draw(pattern, 0, 3, 6, 7);
        next.performClick();
        assertEquals("", pattern.getPatternString());
        Input.draw(pattern, 0, 3, 6, 7);
        next.performClick();

        // A matching second draw stores the dots as the string "0367", sets lock type 2, starts
        // the service and closes the screen.
        assertEquals("0367", prefs.getString(R.string.pref_key_pattern));
        assertEquals(2, prefs.getLockType());
        assertEquals(AppLockService.class.getName(), startedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void patternStartsOverOnDifferentSecondDrawAndIgnoresEmptyNext() {
        SetUnlockPasswordActivity activity = setup(2);
        PatternView pattern = (PatternView) activity.findViewById(R.id.patternView);
        TextView header = (TextView) activity.findViewById(R.id.tv_pattern_header);
        View next = activity.findViewById(R.id.btn_next);
        // Pressing next with nothing drawn is ignored and keeps the first prompt.
        next.performClick();
        assertEquals("Draw a new unlock pattern.", header.getText().toString());

        Input.draw(pattern, 0, 1, 2);
        next.performClick();
        assertEquals("Draw a new unlock pattern again.", header.getText().toString());
        Input.draw(pattern, 2, 4, 6);
        next.performClick();
        // A different second draw brings back the first prompt at once. The grid is cleared only
        // after a delay, so the looper is run for 600 ms before the empty pattern is checked.
        assertEquals("Draw a new unlock pattern.", header.getText().toString());
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("", pattern.getPatternString());
        assertNull(prefs.getString(R.string.pref_key_pattern));

        // The next draw is a first draw again.
        Input.draw(pattern, 2, 4, 6);
        // After starting over, drawing 2, 4, 6 twice stores "246".
        next.performClick();
        Input.draw(pattern, 2, 4, 6);
        next.performClick();
        assertEquals("246", prefs.getString(R.string.pref_key_pattern));
    }

    @Test
    public void pinEnteredTwiceIsStored() {
        SetUnlockPasswordActivity activity = setup(1);
        View keypad = activity.findViewById(R.id.lock_lockview);
        View next = activity.findViewById(R.id.btn_next);
        // Del removes the 9 and leaves three digits, so next stays disabled until the fourth
        // digit.
        Input.press(keypad, "1", "2", "9", "Del", "3");
        assertFalse(next.isEnabled());
        Input.press(keypad, "4");
        assertTrue(next.isEnabled());
        // Once four digits are in, each of the four dots shows the filled drawable.
        for (int dot : new int[] {R.id.iv_dot1, R.id.iv_dot2, R.id.iv_dot3, R.id.iv_dot4}) {
            assertEquals(R.drawable.ic_dot_p, shadowOf(activity.findViewById(dot).getBackground()).getCreatedFromResId());
        }
        next.performClick();
        // Next clears the entry for the confirming PIN and disables itself again.
        assertFalse(next.isEnabled());
        Input.press(keypad, "1", "2", "3", "4");
        next.performClick();

        assertEquals("1234", prefs.getString(R.string.pref_key_password));
        assertEquals(1, prefs.getLockType());
        assertEquals(AppLockService.class.getName(), startedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinMismatchStartsOverWithToast() {
        SetUnlockPasswordActivity activity = setup(1);
        View keypad = activity.findViewById(R.id.lock_lockview);
        View next = activity.findViewById(R.id.btn_next);
        Input.press(keypad, "1", "2", "3", "4");
        next.performClick();
        Input.press(keypad, "9", "9", "9", "9");
        next.performClick();

        // A different confirmation shows a toast, returns to the first PIN prompt, stores nothing
        // and disables next.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("Input your PIN.", ((TextView) activity.findViewById(R.id.tv_password_header)).getText().toString());
        assertNull(prefs.getString(R.string.pref_key_password));
        assertFalse(next.isEnabled());
    }
}

/*
 * Robolectric tests of ScreenCastingBridge: cast() opening a settings screen, and getDisplayList()
 * reporting display names to Unity. checkActivities(true) makes an intent that no activity
 * resolves fail to start. Tests therefore register a resolver through settingsScreen for each
 * action that should exist, and the fallback order shows in the one activity that starts. Messages
 * to Unity are read from UnityPlayer.sentMessages, which is cleared after the bridge is
 * constructed.
 */
package com.solderel.screencasting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;

import com.solderel.devicenative.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenCastingBridgeTest
{
    private static final String WIFI_DISPLAY = "android.settings.WIFI_DISPLAY_SETTINGS";
    private static final String CAST = "android.settings.CAST_SETTINGS";
    private MainActivity activity;
    private ScreenCastingBridge bridge;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge = new ScreenCastingBridge(UnityPlayer.currentActivity);
        UnityPlayer.sentMessages.clear();
    }

    private void settingsScreen(String action)
    {
        // A fake settings activity named after the action, so that exactly the actions registered
        // here resolve.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = action;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), ri);
    }

    private String started()
    {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started.
        return i == null ? null : i.getAction();
    }

    @Test
    public void castOpensWifiDisplaySettings()
    {
        // With both screens available, the Wi-Fi display settings are chosen.
        settingsScreen(WIFI_DISPLAY);
        settingsScreen(CAST);
        bridge.cast();
        assertEquals(WIFI_DISPLAY, started());
    }

    @Test
    public void castFallsBackToCastSettings()
    {
        settingsScreen(CAST);
        bridge.cast();
        assertEquals(CAST, started());
    }

    @Test
    public void castToastsWhenNoSettingsScreenExists()
    {
        // When neither screen resolves, nothing starts and a toast is shown instead.
        bridge.cast();
        assertNull(started());
        assertEquals("Device not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getDisplayListSendsNamesJoinedByPipes()
    {
        DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        // Two displays are added after the default one. The expected message goes to
        // ScreenCastingBridge's DisplayListReturn and lists "Built-in screen" first, then the
        // added names in order, joined by '|'.
        shadowOf(dm.getDisplay(ShadowDisplayManager.addDisplay(""))).setName("TV");
        shadowOf(dm.getDisplay(ShadowDisplayManager.addDisplay(""))).setName("Projector");
        bridge.getDisplayList();
        assertArrayEquals(new String[] {"ScreenCastingBridge", "DisplayListReturn", "Built-in screen|TV|Projector"},
                UnityPlayer.sentMessages.get(0));
    }
}

// Stand-in for the Unity engine's UnityPlayer (the engine is not served): the current activity, and
// UnitySendMessage keeping each message it is sent so that the example and the tests can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message sent, as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        sentMessages.add(new String[] {gameObject, method, message});
    }
}

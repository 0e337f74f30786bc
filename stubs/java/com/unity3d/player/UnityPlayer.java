/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): the activity the game
 * runs in, and UnitySendMessage, which prints each message and keeps it for the host to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as "gameObject.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}

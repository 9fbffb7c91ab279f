package com.telbenex.unityutil;

import android.app.Activity;

/**
 * What the Unity game hands to GGInAppPurchase.onCreate: its Activity, and the way
 * to send a message to one of its GameObjects.
 */
public interface InAppUnityContainer {

    Activity getActivity();

    void UnitySendMessage(String gameObject, String methodName, String message);
}

/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer, which only the Unity engine provides.
 * UnitySendMessage prints what the named Unity object would receive.
 */
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println("Unity " + gameObject + "." + methodName + "(" + message + ")");
	}
}

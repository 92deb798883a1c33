/*
 * Stand-in for Vuforia's (QCAR) shared activity of the Unity player. There is no camera
 * tracking here: onCreate hands over to the initializer at once, the rest does nothing.
 */
package com.qualcomm.QCARUnityPlayer;

import android.app.Activity;

public class QCARPlayerSharedActivity {
	public interface IUnityInitializer {
		void InitializeUnity();
	}

	public void onCreate(Activity activity, int glesMode, IUnityInitializer initializer) {
		initializer.InitializeUnity();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}

// Stand-in for Unity's player activity (the Unity engine cannot run here): a plain activity that holds the
// params it was opened with; when it is closed it sends the "MESSAGE_FROM_UNITY" broadcast {"type":"close"},
// as the app's Unity side does.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {
  @Override
  public void finish() {
    sendBroadcast(new Intent("MESSAGE_FROM_UNITY").putExtra("message", "{\"type\":\"close\"}"));
    super.finish();
  }
}

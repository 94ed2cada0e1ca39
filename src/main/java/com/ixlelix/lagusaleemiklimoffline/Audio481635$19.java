package com.ixlelix.lagusaleemiklimoffline;

import android.widget.Toast;

final class Audio481635$19
  implements Runnable
{
  final Audio481635 this$0;
  
  Audio481635$19(Audio481635 paramAudio)
  {
    this$0 = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

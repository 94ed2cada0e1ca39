package com.ixlelix.lagusaleemiklimoffline;

/**
 * Callback bound to one item; metadata goes back to the activity together with that item.
 */
final class Audio481635$16
  implements RemoteInfoTask.Listener
{
  final Audio481635 this$0;
  final AudioItem item;
  
  Audio481635$16(Audio481635 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio481635.access$3300(this$0, item, metadata);
  }
  
  @Override
  public final void onFailure(String html, int fileSize)
  {
    // Only failure codes -3 and -1 keep the returned html; any other code is ignored.
    if ((fileSize != -3) && (fileSize != -1)) {
      return;
    }
    this$0.lastBadHtml = html;
  }
}

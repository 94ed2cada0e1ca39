package com.ixlelix.lagusaleemiklimoffline;

final class Audio481635$18
  implements Runnable
{
  final Audio481635 this$0;
  final AudioItem item;
  
  Audio481635$18(Audio481635 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Fallback when metadata can't be read: only title and description come from the item. The
   * analytics label records this error path.
   */
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio481635.access$5300(this$0);
    
    Audio481635.access$5500(this$0);
    
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    

    Audio481635.access$5100(this$0);
    
    this$0.trackInfoShowing = true;
    this$0.showDialog(2);
    
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

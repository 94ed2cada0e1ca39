package com.ixlelix.lagusaleemiklimoffline;

final class Audio481635$17
  implements TrackMetadataCallback
{
  final Audio481635 this$0;
  final AudioItem item;
  
  Audio481635$17(Audio481635 paramAudio, AudioItem paramAudioItem)
  {
    this$0 = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Dialog 3 goes first and dialog 2 is shown last, after every field is set. Null metadata leaves
   * artist, album and year empty; the shoutcast field is always blank here.
   */
  @Override
  public final void onTrackMetadata(TrackMetadata info)
  {
    this$0.removeDialog(3);
    Audio481635.access$5300(this$0);
    
    this$0.trackInfoTitle = item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    

    Audio481635.access$5100(this$0);
    
    this$0.trackInfoShowing = true;
    
    Audio481635.access$5500(this$0);
    this$0.showDialog(2);
    
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}

package com.prinemex.youssou;

final class Audioplayer_1590395580_6ba226db5d$17 implements TrackInfoCallback
{
    final Audioplayer_1590395580_6ba226db5d owner;
    final AudioItem audioItem;
    
    Audioplayer_1590395580_6ba226db5d$17(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed before the info dialog 2 opens. A null trackInfo falls back to
        // empty artist, album and genre so the dialog still shows the item name and detail.
        this.owner.removeDialog(3);
        Audioplayer_1590395580_6ba226db5d.access$5300(this.owner);
        this.owner.itemName = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.artist = trackInfo.artist;
            this.owner.album = trackInfo.album;
            this.owner.genre = trackInfo.genre;
        }
        else {
            this.owner.genre = (this.owner.album = (this.owner.artist = ""));
        }
        // The extra field is cleared so that text left from an earlier item does not appear in
        // this dialog.
        this.owner.extra = "";
        this.owner.itemDetail = this.audioItem.description;
        Audioplayer_1590395580_6ba226db5d.access$5100(this.owner);
        this.owner.showInfo = true;
        Audioplayer_1590395580_6ba226db5d.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

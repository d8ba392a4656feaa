package com.prinemex.youssou;

final class Audioplayer_1590395580_6ba226db5d$18 implements Runnable
{
    final Audioplayer_1590395580_6ba226db5d owner;
    final AudioItem audioItem;
    
    Audioplayer_1590395580_6ba226db5d$18(final Audioplayer_1590395580_6ba226db5d owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        // Fallback used without track metadata: artist, album, genre and extra are blanked, and
        // only the item name and detail are shown in dialog 2.
        this.owner.removeDialog(3);
        Audioplayer_1590395580_6ba226db5d.access$5300(this.owner);
        Audioplayer_1590395580_6ba226db5d.access$5500(this.owner);
        this.owner.itemName = this.audioItem.title;
        this.owner.genre = (this.owner.album = (this.owner.artist = ""));
        this.owner.extra = "";
        this.owner.itemDetail = this.audioItem.description;
        Audioplayer_1590395580_6ba226db5d.access$5100(this.owner);
        this.owner.showInfo = true;
        this.owner.showDialog(2);
    }
}

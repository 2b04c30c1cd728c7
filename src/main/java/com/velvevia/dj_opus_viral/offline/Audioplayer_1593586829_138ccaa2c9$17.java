package com.velvevia.dj_opus_viral.offline;

final class Audioplayer_1593586829_138ccaa2c9$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1593586829_138ccaa2c9 owner;

    Audioplayer_1593586829_138ccaa2c9$17(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Audioplayer_1593586829_138ccaa2c9.clearInfoReady(this.owner);
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoGenre = info.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1593586829_138ccaa2c9.fillEmptyInfoFields(this.owner);
        // infoReady is set only after every info field has been assigned.
        this.owner.infoReady = true;
        Audioplayer_1593586829_138ccaa2c9.removeInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}

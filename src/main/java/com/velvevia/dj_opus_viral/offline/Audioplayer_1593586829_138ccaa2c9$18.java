package com.velvevia.dj_opus_viral.offline;

final class Audioplayer_1593586829_138ccaa2c9$18 implements Runnable {
    final Audioplayer_1593586829_138ccaa2c9 owner;
    final AudioItem item;

    Audioplayer_1593586829_138ccaa2c9$18(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1593586829_138ccaa2c9.clearInfoReady(owner);
        Audioplayer_1593586829_138ccaa2c9.removeInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1593586829_138ccaa2c9.fillEmptyInfoFields(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
}

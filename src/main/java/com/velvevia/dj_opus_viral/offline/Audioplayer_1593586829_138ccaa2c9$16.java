package com.velvevia.dj_opus_viral.offline;

final class Audioplayer_1593586829_138ccaa2c9$16 implements TrackLookup.Listener {
    final Audioplayer_1593586829_138ccaa2c9 owner;
    final AudioItem item;

    Audioplayer_1593586829_138ccaa2c9$16(Audioplayer_1593586829_138ccaa2c9 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Forwards the result together with the item this lookup was started for.
        Audioplayer_1593586829_138ccaa2c9.playLookupResult(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update lookupMessage. Every other status is ignored.
        if ((code == -3) || (code == -1))
            this.owner.lookupMessage = message;
    }
}

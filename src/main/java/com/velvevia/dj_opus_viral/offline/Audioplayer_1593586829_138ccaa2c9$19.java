package com.velvevia.dj_opus_viral.offline;

import android.widget.Toast;

final class Audioplayer_1593586829_138ccaa2c9$19 implements Runnable {
    final Audioplayer_1593586829_138ccaa2c9 owner;

    Audioplayer_1593586829_138ccaa2c9$19(Audioplayer_1593586829_138ccaa2c9 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}

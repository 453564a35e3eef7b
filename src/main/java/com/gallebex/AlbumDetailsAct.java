package com.gallebex;

import android.widget.LinearLayout;
import android.widget.TextView;

import vv.ddcc.AlbumPhoto;

/**
 * An album tapped in a grid: the details of a photo, with each entry of the album.
 */
public class AlbumDetailsAct extends PhotoDetailsAct {

    @Override
    protected void showMedia(LinearLayout media) {
        for (AlbumPhoto photo : item.albumPhotos) {
            if (photo.isVideo) {
                TextView mark = new TextView(this);
                mark.setText("VIDEO");
                media.addView(mark);
            }
            media.addView(image(photo.imageUrl));
        }
    }
}

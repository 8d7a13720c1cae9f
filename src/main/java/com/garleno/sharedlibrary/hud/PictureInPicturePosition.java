/*
 * Plain record; its four RectFs start empty, and anyone holding a reference to one sees changes
 * made through it in place.
 */
package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

/**
 * How the visual and thermal feeds are laid out on the canvas: the mode of the layout (0 and 2 put the visual
 * feed in the main place, other modes the thermal feed), the canvas size, and for each feed where its whole image
 * would lie on the canvas without digital zoom and the window of the canvas in which it is seen.
 */
public class PictureInPicturePosition {
    public int mode;
    public int canvasWidth;
    public int canvasHeight;
    public RectF visualFeedActualCanvasPositionWithoutDigitalZoom = new RectF();
    public RectF visualFeedCropWindow = new RectF();
    public RectF thermalFeedActualCanvasPositionWithoutDigitalZoom = new RectF();
    public RectF thermalFeedCropWindow = new RectF();
}

package com.garleno.sharedlibrary.hud;

import android.graphics.RectF;

/**
 * TODO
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

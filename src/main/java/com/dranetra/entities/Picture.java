package com.dranetra.entities;

import android.graphics.Bitmap;

/**
 * A lead picture: the lead's scan code, the local path of the JPEG file and the server id, -1
 * until it is uploaded. The bitmap is only held after a download.
 */
public class Picture {

    private static final String TAG = "Picture";

    private final int id;

    private final String scanCode;

    private final int serverId;

    private String pic;

    private Bitmap bitmap;

    /**
     * @param id       - local id (PICTURE.id)
     * @param scanCode - scan code of the lead
     * @param serverId - server id, -1 when not uploaded
     * @param pic      - local file path of the picture
     */
    public Picture(int id, String scanCode, int serverId, String pic) {
        this.id = id;
        this.scanCode = scanCode;
        this.serverId = serverId;
        this.pic = pic;
    }

    public int getId() {
        return id;
    }

    public String getScanCode() {
        return scanCode;
    }

    public int getServerId() {
        return serverId;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "Picture{" +
                "id=" + id +
                "; scanCode='" + scanCode + '\'' +
                "; serverId=" + serverId +
                "; pic='" + pic + '\'' +
                '}';
    }
}

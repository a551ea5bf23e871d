/*
 * Shared constants: a message code, settings file name and a video file-name template with its
 * placeholder.
 */
package cz.galrirex.aloisnebel;

public interface Constants {
    int       MSG_APP_LOADING_DONE    = 0;
    String    FILE_SETTINGS           = "0";
    String    FILE_VIDEO_BASE         = "video${no}.mp4";
    String    FILE_VIDEO_NUM_PARAM    = "${no}";
}

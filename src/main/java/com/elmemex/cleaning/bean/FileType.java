package com.elmemex.cleaning.bean;

/**
 * The kinds of recent files: what they are and where they were saved.
 */
public enum FileType {
    picScreenshots,
    picAlbum,
    picQQ,
    picWe,
    picDown,
    videoAlbum,
    videoQQ,
    videoWe,
    videoDown,
    musicQQ,
    musicWe,
    musicDown,
    apkQQ,
    apkWe,
    apkDown,
    fileQQ,
    fileWe,
    fileDown
}

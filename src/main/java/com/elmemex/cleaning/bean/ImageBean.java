package com.elmemex.cleaning.bean;

import java.io.File;

/**
 * A picture or video, shown as a thumbnail of its path.
 */
public class ImageBean extends FileBean {
    public ImageBean() {
    }

    public ImageBean(File file) {
        super(file);
    }
}

package com.oa.client.model;

/**
 * The layouts a page can be shown with (PAGE.theme and PAGE.tablet_theme hold these names).
 */
public class OAThemes {

    public enum AudioTheme {
        AUDIO1, AUDIO2
    }

    public enum ImageTheme {
        IMAGE1, IMAGE2, IMAGE3, IMAGE4
    }

    public enum ListTheme {
        EVENT1
    }

    public enum TabletTheme {
        SIMPLE
    }
}

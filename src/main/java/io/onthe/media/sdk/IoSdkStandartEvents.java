package io.onthe.media.sdk;

/**
 * Names of the IoSdk's standard measurement events: a page view and how far an article was read.
 */
public class IoSdkStandartEvents {

    public static final String PAGE_VIEWS_EVENT = "page_views";
    public static final String READ_TOP_EVENT = "read_top";
    public static final String READ_MIDDLE_EVENT = "read_middle";
    public static final String READ_BOTTOM_EVENT = "read_bottom";
    public static final String READ_FINISHED_EVENT = "read_finished";
}

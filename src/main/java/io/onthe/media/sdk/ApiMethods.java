package io.onthe.media.sdk;

import ug.b_2;

import vg.f_2;
import vg.x_2;

interface ApiMethods {

    /**
     * The whole event goes in as one prebuilt string; no response body is read (Void).
     */
    @f_2
    b_2<Void> sendEvent(@x_2 String sendString);

}

/*
 * Checks that BaseColor reads a colour with a #, 0x or 0X prefix or with none, and that it scales
 * each channel toward white by a share.
 */
package com.ralnoro.ci.webanalytics.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The overlay's colours: the forms a colour is given in, and a value's share scaled toward white.
 */
class BaseColorTest {

    @Test
    void coloursAreReadInEveryFormAndScaledTowardWhite() {
        assertEquals(new BaseColor("0x336699"), new BaseColor("#336699"));
        assertEquals(new BaseColor("336699"), new BaseColor("0X336699"));
        // Text that is no colour falls back to ff0000, as "default" does.
        assertEquals(new BaseColor("ff0000"), new BaseColor("not a colour"));
        assertEquals(new BaseColor("ff0000"), new BaseColor("default"));
        assertEquals("#ffffff", new BaseColor("transparent").rgbstring("#"));

        BaseColor blue = new BaseColor("0x0000ff");
        assertEquals("#0000ff", BaseColor.rgbstring("#", blue.fR(1), blue.fG(1), blue.fB(1)));
        assertEquals("#ffffff", BaseColor.rgbstring("#", blue.fR(0), blue.fG(0), blue.fB(0)));
        // Half of the way from white to 255 is 127.5, written as 7f.
        assertEquals("#7f7fff", BaseColor.rgbstring("#", blue.fR(0.5), blue.fG(0.5), blue.fB(0.5)));
        assertEquals("0a00ff", BaseColor.rgbstring("", 10, 0, 255));
    }
}

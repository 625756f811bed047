// Stand-in for the banner-ad SDK's screen mapping (com.google.ads.internals.MachineRect): maps a
// rectangle given on the design screen (designW x designH, turned for landscape) onto the device's
// screen, scaling x and y each by its own factor (SCALETYPE_ALLSCALE).
package com.google.ads.internals;

public class MachineRect {
    private final float xscale;
    private final float yscale;
    private DesignRect design = new DesignRect(0, 0, new MiddlePoint(0, 0));

    public MachineRect(SCALETYPE type, boolean landscape, int machineH, int machineW, int designH, int designW) {
        xscale = (float) machineW / (landscape ? designH : designW);
        yscale = (float) machineH / (landscape ? designW : designH);
    }

    public void setDesignRect(DesignRect design) {
        this.design = design;
    }

    public float xscale() {
        return xscale;
    }

    public float yscale() {
        return yscale;
    }

    public float width() {
        return design.width * xscale;
    }

    public float height() {
        return design.height * yscale;
    }

    public float x1() {
        return (design.middle.x - design.width / 2f) * xscale;
    }

    public float x2() {
        return (design.middle.x + design.width / 2f) * xscale;
    }

    public float y2() {
        return (design.middle.y + design.height / 2f) * yscale;
    }
}

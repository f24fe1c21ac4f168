/*
 * Imaging setting with a no-op reset, whose createTask builds a ScanController bound to this
 * setting.
 */
package com.selvitro.kit;

public class DefaultLayer extends ImagingSetting {

    public DefaultLayer() {
        super();
    }

    public DefaultLayer(String preset) {
        super(preset);
    }

    @Override
    public void reset() {
    }

    @Override
    public ImageSource createTask() {
        ImageSource f = new ScanController();
        f.decoder = new SectorDecoder(this.gainTable.count, 0);
        f.setting = this;
        // Depth is half the gain table count by integer division, e.g. 128 gives 64.
        f.setDepth(this.gainTable.count / 2);

        return f;
    }
}

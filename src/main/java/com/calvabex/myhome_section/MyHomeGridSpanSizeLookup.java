package com.calvabex.myhome_section;

import static com.calvabex.adapter.MyHomeSectionAdapter.RowType.*;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Cell widths of the My Home grid, matching the columns MyHomeSectionModel fills: on a phone,
 * photos and videos two to a row and everything else full width; on a tablet, stories and audio
 * two to a row, photos and videos two (portrait) or three (landscape) to a row, and a feature story
 * full width in portrait or half width in landscape.
 */
public class MyHomeGridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public interface ItemTypeListener {
        int getItemType(int position);
    }

    private final ItemTypeListener itemTypeListener;
    private final boolean isPhone;
    private final boolean isLandscape;
    private final int spans;

    public MyHomeGridSpanSizeLookup(ItemTypeListener itemTypeListener, boolean isPhone, boolean isLandscape, int spans) {
        this.itemTypeListener = itemTypeListener;
        this.isPhone = isPhone;
        this.isLandscape = isLandscape;
        this.spans = spans;
    }

    @Override
    public int getSpanSize(int position) {
        switch (itemTypeListener.getItemType(position)) {
            case MEDIA_ITEM:
                return isPhone || !isLandscape ? spans / 2 : spans / 3;
            case SMALL_STORY:
            case AUDIO_ITEM:
                return isPhone ? spans : spans / 2;
            case FEATURE_STORY:
                return isPhone || !isLandscape ? spans : spans / 2;
            default:
                return spans;
        }
    }
}

package com.welrerio.widget.model;

import com.chad.library.adapter.base.entity.SectionEntity;

import widgetdata.SectionItem;

/**
 * Either a header row carrying title text, or an item row wrapping a SectionItem.
 */
public class MySection extends SectionEntity<SectionItem> {
    public MySection(SectionItem sectionItem) {
        super(sectionItem);
    }

    public MySection(boolean isHeader, String header) {
        super(isHeader, header);
    }
}

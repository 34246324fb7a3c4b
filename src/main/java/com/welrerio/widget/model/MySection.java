/*
 * A list entry for sectioned lists: the first constructor wraps a WidgetItem as an item row, and
 * the second makes a header row with a title.
 */
package com.welrerio.widget.model;

import com.chad.library.adapter.base.entity.SectionEntity;

import bean.WidgetItem;

public class MySection extends SectionEntity<WidgetItem> {
    public MySection(WidgetItem sectionItem) {
        super(sectionItem);
    }

    public MySection(boolean isHeader, String header) {
        super(isHeader, header);
    }
}

/*
 * Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseSectionQuickAdapter (that library is not
 * on the registries here): a RecyclerView adapter over section rows, inflating the header layout
 * for header rows and the item layout for the others, and handing each to convertHead/convert.
 */
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.SectionEntity;

import java.util.List;

public abstract class BaseSectionQuickAdapter<T extends SectionEntity, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int SECTION_HEADER_VIEW = 0x00000444;
    private final int layoutResId;
    private final int sectionHeadResId;
    private final List<T> data;

    public BaseSectionQuickAdapter(int layoutResId, int sectionHeadResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.sectionHeadResId = sectionHeadResId;
        // The list is kept as given, null included, unlike BaseRecyclerViewAdapterHelper 2.x,
        // which puts an empty list in place of null.
        this.data = data;
    }

    protected abstract void convert(K helper, T item);

    protected abstract void convertHead(K helper, T item);

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isHeader ? SECTION_HEADER_VIEW : 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == SECTION_HEADER_VIEW ? sectionHeadResId : layoutResId;
        // This always builds a plain BaseViewHolder, unlike the library, which creates the
        // subclass K by reflection, so a K that is a subclass fails with a ClassCastException
        // here.
        return (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        T item = data.get(position);
        if (item.isHeader) {
            convertHead(holder, item);
        } else {
            convert(holder, item);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}

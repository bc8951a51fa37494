/*
 * Drives a RecyclerView strip of type tabs named by plain strings, one RadioButton each. A single
 * selected index decides which button onBindViewHolder checks; it starts at -1, so nothing is
 * checked at first. Tapping a different tab calls setSelectedPosition, which records the index,
 * passes that tab's name to the listener and rebinds every row.
 */
package com.weldenex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.example.maintenancemaster.R;

import java.util.List;

/**
 * 类型标签栏适配器
 */

public class TypeTabAdapter extends RecyclerView.Adapter<TypeTabAdapter.TypeTabHolder> {

    private List<String> tabNames;

    /**
     * -1 means no tab is selected.
     */
    private int selectedPosition = -1;

    private OnItemSelectedListener listener;

    @Override
    public TypeTabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adapter_type_tab, parent, false);
        return new TypeTabHolder(view);
    }

    @Override
    public void onBindViewHolder(TypeTabHolder holder, int position) {
        // Stored on every bind because holders are reused, and onClick reads it to know which tab
        // was tapped.
        holder.position = position;
        holder.radioButton.setText(tabNames.get(position));
        // Only the selected position is checked; all other bound buttons are unchecked.
        holder.radioButton.setChecked(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return tabNames == null ? 0 : tabNames.size();
    }

    public void setTabNames(List<String> tabNames) {
        this.tabNames = tabNames;
        notifyDataSetChanged();
    }

    public void setOnSelectedItemListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(String name);
    }

    /**
     * With 4 names, position 4 keeps the old selection and fires no callback, but the rows are
     * still refreshed.
     */
    public void setSelectedPosition(int position) {
        if (tabNames != null && tabNames.size() > position) {
            selectedPosition = position;
            if (listener != null) {
                listener.onItemSelected(tabNames.get(selectedPosition));
            }
        }
        // A full refresh unchecks the previously selected button along with checking the new one.
        notifyDataSetChanged();
    }

    final class TypeTabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position;

        public RadioButton radioButton;

        public TypeTabHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.type_tab_rb);
            radioButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Tapping the tab that is already selected does nothing, so the listener fires only on
            // a real change.
            if (position != selectedPosition) {
                setSelectedPosition(position);
            }
        }
    }
}

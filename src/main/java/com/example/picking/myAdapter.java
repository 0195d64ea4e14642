/*
 * Feeds a list of CellTaskItem objects to a list view, one row per item. getView reuses or
 * inflates a row, fills its texts, highlights the row at current_position and hides rows whose
 * quantity is complete. The list is kept by reference, so the caller's changes show after the view
 * refreshes.
 */
package com.example.picking;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<CellTaskItem> objects;
    /**
     * Index of the highlighted row, where a negative value turns highlighting off. An int field
     * starts at 0, so the first row is highlighted until this is changed.
     */
    public int current_position;

    myAdapter(Context context, ArrayList<CellTaskItem> _objects) {
        ctx = context;
        objects = _objects;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = convertView;
        if (view == null) {
            // The row is inflated without being attached, because the list view adds it itself.
            view = lInflater.inflate(R.layout.item, parent, false);
        }

        CellTaskItem p = (CellTaskItem) getItem(position);

        ((TextView) view.findViewById(R.id.goodname)).setText(p.goodName);
        ((TextView) view.findViewById(R.id.lastBarcode)).setText(p.lastBarcode);
        ((TextView) view.findViewById(R.id.goodCode)).setText(p.goodCode);
        ((TextView) view.findViewById(R.id.hname)).setText(p.hname);
        ((TextView) view.findViewById(R.id.goodcount)).setText(Integer.toString(p.iQDone)+"/"+Integer.toString(p.iQuan));

        // The background is reset first because a recycled view may still carry the highlight from
        // another position.
        view.setBackgroundColor(Color.TRANSPARENT);
        if (current_position > -1) {
            if (position == current_position) {
                view.setBackgroundColor(Color.rgb(255,255,212));
            }
        }

        // Finished items still count as rows but are hidden. Both branches set visibility because
        // recycled views keep their old state.
        if (p.iQDone==p.iQuan) {
            view.setVisibility(View.GONE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
        }

        return view;
    }


}

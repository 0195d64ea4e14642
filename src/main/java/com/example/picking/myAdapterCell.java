/*
 * Shows a list of cell-name strings in a list view, one row per string. getView puts each string
 * into the cellname text of the itemcell layout. The list is held by reference, so the caller's
 * later changes appear after the view refreshes.
 */
package com.example.picking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class myAdapterCell extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<String> objects;

    myAdapterCell(Context context, ArrayList<String> _objects) {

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
        // The position is used as the id, so ids change if the list is reordered.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        if (view == null) {
            // Only missing rows are inflated; a recycled row just gets new text below.
            view = lInflater.inflate(R.layout.itemcell, parent, false);
        }


        // The cast requires every element of objects to be a String.
        String p = (String) getItem(position);

        ((TextView) view.findViewById(R.id.cellname)).setText(p);




        return view;
    }



}

/*
 * A dialog that lists the names of the devices connected to a channel. setDevices copies the names
 * into a list, and onCreateView binds an ArrayAdapter to that same list.
 */
package com.cysalia.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cysalia.R;
import com.cysalia.domain.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The devices connected to the local channel.
 */
public class ContactsFragment extends DialogFragment {

    private List<String> names = new ArrayList<>();

    /**
     * The list is cleared first, so repeated calls replace the names instead of adding to them.
     * The rows follow the set's iteration order.
     */
    public void setDevices(Set<Device> devices) {
        names.clear();
        for (Device device : devices) {
            names.add(device.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.companions_title);
        View view = inflater.inflate(R.layout.contacts_fragment_layout, container, false);
        // The names are known before the view exists, so the layout's progress bar is hidden at
        // once.
        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
        ((ListView) view.findViewById(R.id.list)).setAdapter(
                new ArrayAdapter<>(inflater.getContext(), R.layout.contacts_device_item_layout, R.id.name, names));
        return view;
    }
}

/*
 * Fragment that shows a SectionGroup as a title over a list of item labels; a tap calls the tapped
 * item's listener, if it has one. setSection must be called before the view is created.
 */
package com.jaltenix.pocket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltenix.be.R;
import com.jaltenix.pocket.api.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class WorkplaceTypeScreen extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.type_list_screen;
    }

    TextView titleView;
    ListView listView;

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    SectionGroup section;
    /**
     * Must be called before the view is created; onCreateView reads section straight away. A
     * screen the system restores without it creates no view.
     */
    public void setSection(SectionGroup section) {
        this.section = section;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a section set, no view is created.
        if(section == null) return null;
        AccountManager.getInstance().sendScreen("Rechercher par type : " + section.getLabel().toLowerCase());

        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        setTitleView((TextView) rootView.findViewById(R.id.titleView));
        setListView((ListView) rootView.findViewById(R.id.listView));

        // The labels are copied in item order, so a list position indexes the same entry in
        // section.getItems().
        List<String> titles = new ArrayList<>();
        for(SectionItem item : section.getItems())
            titles.add(item.getLabel());
        titleView.setText(section.getLabel());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.type_list_item, R.id.titleTextView, titles.toArray(new String[titles.size()])));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 2 in the list maps to items.get(2), because both lists share one order.
                SectionItem item = section.getItems().get(position);
                // An item with a null listener does nothing when tapped.
                if(item.getListener() != null)
                    item.getListener().onClick(item);
            }
        });

        return rootView;
    }

    /**
     * A header label with its items in display order.
     */
    public static class SectionGroup {
        String label;
        List<SectionItem> items;

        public SectionGroup(String label, List<SectionItem> items) {
            setLabel(label);
            setItems(items);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setItems(List<SectionItem> items) {
            this.items = items;
        }

        public List<SectionItem> getItems() {
            return items;
        }
    }


    /**
     * A list entry: its label and an optional click action.
     */
    public static class SectionItem {
        String label;
        ItemClickListener listener;

        public SectionItem(String label, ItemClickListener listener) {
            setLabel(label);
            setListener(listener);
        }

        public String getLabel() {
            return label;
        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public ItemClickListener getListener() {
            return listener;
        }

        public interface ItemClickListener {
            void onClick(SectionItem item);
        }
    }
}

/*
 * Shows a swipeable pager of product records, opening on the page held in state. Each page starts
 * as a blank RelativeLayout that asks its record to fetch data. Only when that fetch finishes,
 * with the activity still present and the page still attached, is a ProductLoader built whose view
 * fills the page. The adapter keeps the attached layouts and a map from layout id to loader, so
 * destroying a page can tear down its loader and forget the layout.
 */
package com.jaltenix.pocket;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages through product records, one ProductLoader per created page. state must be set through
 * setState before onCreateView, which reads it for the page count and the first page.
 */
public class RecordsScreen extends BaseFragment {

    /**
     * Taken from the inflated layout in onCreateView, so showPage only works after that call.
     */
    ViewPager pager;
    /**
     * Holds the list the adapter pages over and the page to open first.
     */
    RecordsState state;

    /**
     * Holder filled by the caller: records is the full page list and index the page to show first,
     * such as the position of a tapped row.
     */
    public static class RecordsState {
        List<ProductLoader.ProductRecord> records;
        int index;

        public RecordsState(List<ProductLoader.ProductRecord> records, int index) {
            setRecords(records);
            setIndex(index);
        }

        public List<ProductLoader.ProductRecord> getRecords() {
            return records;
        }

        public void setRecords(List<ProductLoader.ProductRecord> records) {
            this.records = records;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Uses List.indexOf, so a match goes by the record's equals, and an absent record gives -1.
     */
    public int indexOfRecord(ProductLoader.ProductRecord record) {
        return state.getRecords().indexOf(record);
    }

    /**
     * Scrolls with animation, unlike the jump to the starting page at the end of onCreateView.
     */
    public void showPage(int index) {
        pager.setCurrentItem(index, true);
    }

    public void setPager(ViewPager pager) {
        this.pager = pager;
    }

    public void setState(RecordsState state) {
        this.state = state;
    }

    public int pageCount() {
        return state.getRecords().size();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.records_screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setPager((ViewPager) view.findViewById(R.id.viewPager));

        // Each call builds a new adapter with its own loaders and attached collections, both
        // created on first use.
        pager.setAdapter(new PagerAdapter() {
            // Keyed by page layout id; an entry exists only for pages whose record fetch finished
            // while the page was still attached.
            Map<Integer, ProductLoader> loaders;
            // Layouts currently in the pager; the fetch callback checks membership so a page
            // destroyed during its fetch gets no loader.
            List<RelativeLayout> attached;

            @Override
            public int getCount() {
                return state.getRecords().size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final RelativeLayout layout = new RelativeLayout(getActivity());
                // The generated id is the key under which this page's loader is stored in loaders,
                // so destroyItem can find the loader from the layout alone.
                layout.setId(View.generateViewId());
                layout.setBackgroundColor(Color.WHITE);
                container.addView(layout);

                if (attached == null)
                    attached = new ArrayList<>();
                attached.add(layout);

                final ProductLoader.ProductRecord record = state.getRecords().get(position);
                // Data loads asynchronously, so the loader is built in the callback and the blank
                // white layout is returned at once.
                record.fetchData(new Runnable() {
                    @Override
                    public void run() {
                        // fin rapide si on ne peut déjà plus afficher
                        if (getActivity() == null)
                            return;

                        // la page est-elle encore affichée ?
                        if (attached.contains(layout)) {
                            if (loaders == null)
                                loaders = new HashMap<>();
                            ProductLoader loader = new ProductLoader();
                            loaders.put(layout.getId(), loader);

                            // renseigner le parent
                            loader.setGallery(RecordsScreen.this);

                            // renseigner le "navigationController"
                            loader.setNavigationController(getNavigationController());

                            // renseigner le record
                            loader.setRecord(record);

                            // The loader gets the page layout as its container, and its view is
                            // added to fill the whole page.
                            View view = loader.onCreateView(getActivity().getLayoutInflater(), layout, null);
                            layout.addView(view, new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT));
                        }
                    }
                });
                return layout;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                if (object instanceof RelativeLayout) {
                    int id = ((RelativeLayout) object).getId();
                    ProductLoader loader = loaders.get(id);

                    if (loader != null) {
                        loader.onDestroyView();
                        loaders.remove(id);
                    }

                    // Once the layout leaves this list, a fetch still in flight for this page
                    // skips building a loader.
                    attached.remove((RelativeLayout) object);

                    container.removeView((View) object);
                }
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are identified by their layout, the object that instantiateItem returned.
                return view == object;
            }

        });

        // Jumps without animation to the starting page once the adapter is in place.
        pager.setCurrentItem(state.getIndex());

        return view;
    }

}

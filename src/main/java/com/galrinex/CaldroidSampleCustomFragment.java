package com.galrinex;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import java.util.ArrayList;

/**
 * The reminder calendar: Caldroid's month pages, each drawn by a CaldroidSampleCustomAdapter that
 * also shows the day's action types. The adapters are kept in page order.
 */
public class CaldroidSampleCustomFragment extends CaldroidFragment {

    public ArrayList<CaldroidSampleCustomAdapter> caldroidSampleCustomAdapters = new ArrayList<>();

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        CaldroidSampleCustomAdapter adapter = new CaldroidSampleCustomAdapter(getActivity(), month, year, getCaldroidData(), extraData);
        // Every adapter Caldroid asks for is appended in creation order. None are removed here.
        caldroidSampleCustomAdapters.add(adapter);
        return adapter;
    }
}

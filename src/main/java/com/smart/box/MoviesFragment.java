/*
 * Shows movies as tabbed grids, one tab per category. onCreateView posts to the VOD URL and checks
 * that the reply parses as a JSON object. It then caches the reply in shared preferences under
 * vodCache and asks ChannelRepository to load the list. Once that list is ready, categories are
 * read from the cache and the ViewPager is built. Each tab is a SectionFragment that finds its
 * category by position in the static categories list and fills a grid from
 * ChannelRepository.filterVodByCategory. A tapped movie reaches the host activity through the
 * static listener set in onAttach.
 */
package com.smart.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Movie listing screen.
 */

public class MoviesFragment extends android.support.v4.app.Fragment {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SectionPagerAdapter pagerAdapter;
    private TextView messageView;
    private ProgressBar progressBar;
    private Context context;

    /**
     * Static so that the static nested SectionFragment can reach it through notifyMovieSelected;
     * it is set in onAttach and cleared in onDetach.
     */
    private static OnMovieSelectedListener movieListener;

    /**
     * Shared by the pager adapter and every SectionFragment. It is only set after the VOD list has
     * loaded, so the pager must not be built before then.
     */
    private static List<Category> categories;

    /**
     * Codes passed to showMessage to pick the text; the network and parse errors show the same
     * text.
     */
    private final int STATE_NETWORK_ERROR = 1;
    private final int STATE_EMPTY = 2;
    private final int STATE_PARSE_ERROR = 3;

    private boolean loaded;

    public MoviesFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved pages are not restored: setupPager builds them again once the VOD list loads.
        super.onCreate(null);
    }

    @Override
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.container);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        messageView = (TextView) view.findViewById(R.id.textview_1);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        // Kept for the asynchronous listeners below, which use it for the repository calls and the
        // Toast.
        context = getActivity();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final ApiSettings config = new ApiSettings(context);

        // The spinner stays visible until one of the two listeners below hides it on success or
        // failure.
        showProgress();

        // The user id, version and last-modified value travel in the map returned by getParams(), not in
        // the URL.
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                com.android.volley.Request.Method.POST, config.getVodsUrl(),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgress();
                        hideMessage();

                        try {
                            // The JSONObject constructor throws JSONException unless the reply is
                            // a JSON object. The parsed object is discarded, and the raw text is
                            // what gets cached.
                            new JSONObject(response);

                            // apply updates the in-memory SharedPreferences at once and writes to
                            // disk in the background, so later reads of vodCache see this reply.
                            preferences.edit().putString("vodCache", response).apply();

                            // Categories are read only inside this callback, after the VOD list
                            // has loaded, so the tabs match the list just loaded.
                            ChannelRepository.loadVodList(context, true, new ChannelRepository.VodCallback() {
                                @Override
                                public void onVodsReady(List<VodItem> items) {
                                    // The screen may have been left while the list loaded.
                                    if (!isAdded()) return;
                                    categories = ChannelRepository.loadCategories(context, "vodCache");
                                    // With no categories the pager is never set up, and the empty
                                    // message is shown in its place.
                                    if (categories.size() == 0) {
                                        showMessage(STATE_EMPTY);

                                    } else {
                                        hideMessage();
                                        setupPager();
                                        tabLayout.requestFocus();
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                            hideProgress();
                            showMessage(STATE_PARSE_ERROR);
                            Toast.makeText(context, "Unable to parse server response", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        hideProgress();
                        showMessage(STATE_NETWORK_ERROR);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", preferences.getString("ultimate_id", ""));
                params.put("version", String.valueOf(1));
                params.put("check", "1");
                params.put("last_modified", config.getClientLastModified() + "");
                return params;
            }
        };
        // Volley runs the request asynchronously, so the listeners above fire only after this
        // method has already returned the view.
        LiveNetTV.getRequestQueue(context.getApplicationContext()).add(request);
        return view;
    }

    /**
     * A state outside the three codes makes the view visible but leaves its previous text.
     */
    private void showMessage(int state) {
        messageView.setVisibility(View.VISIBLE);

        if (state == STATE_NETWORK_ERROR) {
            messageView.setText("Unable to fetch data from server\nTry again in a few minutes");

        } else if (state == STATE_EMPTY) {
            messageView.setText("No movies available!\nPlease contact your service provider");

        } else if (state == STATE_PARSE_ERROR) {
            messageView.setText("Unable to fetch data from server\nTry again in a few minutes");
        }
    }

    private void hideMessage() {
        messageView.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void setupPager() {
        // Pages are nested inside this fragment, hence the child fragment manager. The adapter
        // reads the static categories list, so it is created only after that list is set.
        pagerAdapter = new SectionPagerAdapter(getChildFragmentManager(), true);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws at once when the host does not implement OnMovieSelectedListener, because movie
        // taps would otherwise have no receiver.
        if (context instanceof OnMovieSelectedListener) {
            movieListener = (OnMovieSelectedListener) context;

        } else {
            throw new RuntimeException(context.toString() + " must implement OnMovieSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        movieListener = null;
    }

    /**
     * Does nothing when no MoviesFragment is attached, because movieListener is then null.
     */
    public static void notifyMovieSelected(VodItem vod) {
        if (movieListener != null) {
            movieListener.onMovieSelected(vod);
        }
    }

    public static class SectionFragment extends android.support.v4.app.Fragment {

        private static final String SECTION_NUMBER_KEY = "section_number";
        private Context context;
        /**
         * Backs the grid adapter; click positions index straight into this list.
         */
        private List<VodItem> items = new ArrayList<>();
        private RecyclerView recyclerView;
        private VodGridAdapter adapter;

        /**
         * The position goes into the arguments Bundle, so a page that the framework recreates
         * still knows which category it shows.
         */
        static SectionFragment newInstance(int sectionNumber, boolean isGrid) {
            SectionFragment fragment = new SectionFragment();
            Bundle arguments = new Bundle();
            arguments.putInt(SECTION_NUMBER_KEY, sectionNumber);
            arguments.putBoolean("isGrid", isGrid);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_placeholder, container, false);
            context = getActivity();

            recyclerView = (RecyclerView) view.findViewById(R.id.gridview_channels);
            recyclerView.setHasFixedSize(true);
            // The span count comes from ChannelRepository.getGridColumnCount and is recomputed in
            // onConfigurationChanged.
            GridLayoutManager layoutManager = new GridLayoutManager(context, ChannelRepository.getGridColumnCount(context));
            recyclerView.setLayoutManager(layoutManager);

            // The section number is the page position and indexes categories, so the list must
            // still match the one the pager was built from.
            int sectionNumber = getArguments().getInt(SECTION_NUMBER_KEY);
            final int categoryId = categories.get(sectionNumber).getId();

            try {
                // Cleared first because the fragment, and this field, can outlive its view, and
                // onCreateView may run again without duplicating items.
                items.clear();
                ChannelRepository.filterVodByCategory(getActivity(), categoryId, new ChannelRepository.VodCallback() {
                    @Override
                    public void onVodsReady(List<VodItem> vods) {
                        items.addAll(vods);
                        // A new adapter is built on each callback over the same items list, and is
                        // then attached to the grid.
                        adapter = new VodGridAdapter(getActivity(),
                                items,
                                R.layout.series_grid_item_layout_2,
                                new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View v, int pos) {
                                        // pos indexes items, the same list the adapter displays.
                                        MoviesFragment.notifyMovieSelected(items.get(pos));
                                    }
                                },
                                new OnPositionChangedListener() {
                                    @Override
                                    public void onPositionChanged(int position) {
                                        // ignore
                                    }
                                });
                        recyclerView.setAdapter(adapter);
                    }
                });

            } catch (IndexOutOfBoundsException e) {
                // ignore
            }
            return view;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            GridLayoutManager layoutManager = new GridLayoutManager(context, ChannelRepository.getGridColumnCount(context));
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Page count and titles follow the static categories list, so page n shows category n.
     */
    public class SectionPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        boolean isGrid;

        SectionPagerAdapter(android.support.v4.app.FragmentManager fm, boolean isGrid) {
            super(fm);
            this.isGrid = isGrid;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
            // each new page receives its position and the grid flag as arguments.
            return SectionFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getName();
        }
    }
}

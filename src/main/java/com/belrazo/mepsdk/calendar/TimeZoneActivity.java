package com.belrazo.mepsdk.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.config.IdRes;
import app.config.LayoutRes;
import calendar.TimeZoneInfo;

/**
 * Picks a meeting's time zone. Lists the region zones ("Europe/Paris"), each with its offset at
 * the meeting start ("startTime" extra, now if absent), ordered by offset then name, filtered by
 * what is typed in the search box. The picked zone is returned under "data" with RESULT_OK.
 */
public class TimeZoneActivity extends AppCompatActivity {
    private final List<TimeZoneInfo> zones = new ArrayList<>();
    private ArrayAdapter<TimeZoneInfo> adapter;

    /** The region zones, each once, ordered by their offset at {@code atTime}, then by id. */
    static List<TimeZoneInfo> zonesAt(final long atTime) {
        List<TimeZoneInfo> list = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            // region zones only: "Area/City", not aliases like "EST" or "Etc/GMT+5"
            if (id.indexOf('/') < 0 || id.startsWith("Etc/") || id.startsWith("SystemV/")) {
                continue;
            }
            list.add(new TimeZoneInfo(id, atTime));
        }
        list.sort(Comparator.<TimeZoneInfo>comparingInt(z -> z.getTimeZone().getOffset(atTime))
                .thenComparing(TimeZoneInfo::getId));
        return list;
    }

    /** The zones whose name contains every word of the query, ignoring case. */
    static List<TimeZoneInfo> filter(List<TimeZoneInfo> all, String query) {
        String[] words = query == null ? new String[0] : query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<TimeZoneInfo> out = new ArrayList<>();
        for (TimeZoneInfo z : all) {
            String name = z.getDisplayName().toLowerCase(Locale.ROOT).replace('_', ' ');
            boolean match = true;
            for (String w : words) {
                if (!w.isEmpty() && !name.contains(w.replace('_', ' '))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                out.add(z);
            }
        }
        return out;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_time_zone_h);
        final List<TimeZoneInfo> all = zonesAt(getIntent().getLongExtra("startTime", System.currentTimeMillis()));
        zones.addAll(all);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, zones);
        ListView list = findViewById(IdRes.lv_time_zones);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("data", adapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        EditText search = findViewById(IdRes.et_time_zone_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                zones.clear();
                zones.addAll(filter(all, s.toString()));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}

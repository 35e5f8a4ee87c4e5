/*
 * Shows a searchable list of ERC contacts fetched from the web API, each with a button that passes
 * the contact's number to whichever app handles tel: URIs. Loading starts after the views are
 * bound: getContacts runs on a background thread and stores the list in contacts, then displayData
 * on the UI thread sets up the adapter, the click listener and the search watcher once. The
 * adapter reads filteredContacts instead of its own storage. Each keystroke runs ContactFilter,
 * which builds a new subset from contacts and swaps it into filteredContacts. Call buttons carry
 * the number in their view tag for OnPhoneClickListener to read.
 */
package com.dalbedor.frontline.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbedor.frontline.R;
import com.dalbedor.frontline.entities.ERCContact;
import com.dalbedor.frontline.util.NetworkUtil;
import com.dalbedor.frontline.webapi.WebAPIException;
import com.dalbedor.frontline.webapi.WebAPIHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.droidparts.widget.ClearableEditText;

@EActivity(R.layout.erc_call_activity)
public class ERCCallActivity extends BaseActivity {

    private static final String TAG = "ERCCallActivity";

    @Bean
    WebAPIHelper apiHelper;

    @ViewById
    ListView list;

    @ViewById
    ClearableEditText searchField;

    private ContactListAdapter adapter;
    private OnPhoneClickListener phoneListener;
    private SearchTextWatcher textWatcher;
    /**
     * Full list from the last fetch; ContactFilter always searches this, not the filtered subset,
     * so deleting characters widens the results again.
     */
    private List<ERCContact> contacts;
    /**
     * What the adapter shows; only ever replaced whole, in displayData and publishResults.
     */
    private List<ERCContact> filteredContacts;

    @Click(R.id.btynBack)
    protected void btynBackOnClick() {
        onBackPressed();
    }

    @AfterViews
    public void populateList() {
        getContacts();
    }

    @UiThread
    void displayData() {
        // Starts with the whole list so the adapter has something to count before the first filter
        // pass publishes.
        filteredContacts = contacts;

        if (phoneListener == null) {
            phoneListener = new OnPhoneClickListener();
        }

        // The adapter, listener and watcher are created only on the first call, so a repeated load
        // does not add a second text watcher to the field.
        if (adapter == null) {
            adapter = new ContactListAdapter(this, R.layout.erc_contact_item);
            list.setTextFilterEnabled(true);
            list.setAdapter(adapter);
        }

        if (textWatcher == null) {
            textWatcher = new SearchTextWatcher();
            searchField.addTextChangedListener(textWatcher);
        }

        // Reapplies whatever is already typed, so text entered while the fetch was running still
        // narrows the new list.
        adapter.getFilter().filter(searchField.getText());
    }

    /**
     * Runs off the UI thread because the API call blocks; results reach the screen only through
     * displayData, which runs on the UI thread.
     */
    @Background
    void getContacts() {
        contacts = new ArrayList<>();

        // Without a connection it shows a dialog and returns before the progress indicator
        // appears, leaving contacts empty and the list without an adapter.
        if (NetworkUtil.isNetworkAvailable(this) == false) {
            showOneButtonDialog(getString(R.string.genericError), getString(R.string.noDataConnection));
            return;
        }

        showIndeterminateProgress(null);

        try {
            contacts = apiHelper.getERCContacts();
            displayData();
        } catch (WebAPIException e) {
            showOneButtonDialog(getString(R.string.error), e.preferServerMessage());
            Log.w(TAG, e);
        } finally {
            // Runs on success and on failure alike, so the indicator is dismissed however the
            // request ends.
            dissmissIndeterminateProgress();
        }
    }

    /**
     * True when at least one installed activity resolves the intent, which lets callPhone show a
     * dialog instead of calling startActivity with nothing to handle it.
     */
    private boolean intentCanBeHandled(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        return activities.size() > 0;
    }

    /**
     * Builds an ACTION_VIEW intent on a tel: URI; if no app resolves it, a dialog says phone calls
     * are not supported.
     */
    private void callPhone(String phoneNumber) {
        Intent phoneCall = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
        if (intentCanBeHandled(this, phoneCall)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber)));
        } else {
            showOneButtonDialog(getString(R.string.genericError), getString(R.string.phoneCallsNotSupported));
        }
    }

    /**
     * Passes no list to ArrayAdapter; getCount and getItem read filteredContacts instead, so every
     * change to what is shown goes through the filter.
     */
    private class ContactListAdapter extends ArrayAdapter<ERCContact> implements Filterable {

        private Context context;
        private int resource;
        private Filter filter;

        public ContactListAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return filteredContacts.size();
        }

        @Override
        public ERCContact getItem(int position) {
            return filteredContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Inflates only when no recycled row is passed in; a recycled row is rebound, which is
            // why the text, visibility, tag and listener are all set again below.
            if (v == null) {
                LayoutInflater li = LayoutInflater.from(context);
                v = li.inflate(resource, parent, false);
            }

            ERCContact contact = getItem(position);

            TextView name = (TextView) v.findViewById(R.id.nameField);

            name.setText(contact.getTitle());

            Button btnCall = (Button) v.findViewById(R.id.btnCall);

            btnCall.setVisibility(View.VISIBLE);

            // The tag holds the contact's number string, which OnPhoneClickListener reads back and
            // casts.
            btnCall.setTag(contact.getContact());

            btnCall.setOnClickListener(phoneListener);

            return v;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new ContactFilter();
            }

            return filter;
        }

        private class ContactFilter extends Filter {

            /**
             * Runs on the Filter's worker thread. The query is lower-cased and trimmed, then
             * matched as a substring of the title or the number; an empty or all-space query
             * matches every contact. Example: " AMB" becomes "amb" and keeps a contact titled
             * "Ambulance".
             */
            @Override
            protected FilterResults performFiltering(CharSequence filterString) {
                filterString = filterString.toString().toLowerCase(Locale.getDefault()).trim();

                FilterResults results = new FilterResults();

                ArrayList<ERCContact> filteredArray = new ArrayList<ERCContact>();

                for (ERCContact contact : contacts) {
                    if (contact.getTitle().toLowerCase(Locale.getDefault()).contains(filterString) || contact.getContact().toLowerCase(Locale.getDefault()).contains(filterString)) {
                        filteredArray.add(contact);
                    }
                }

                results.count = filteredArray.size();
                results.values = filteredArray;

                return results;
            }

            /**
             * Runs on the UI thread after filtering, swapping in the new subset and redrawing the
             * list.
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredContacts = (ArrayList<ERCContact>) results.values;

                notifyDataSetChanged();
            }
        }
    }

    private class OnPhoneClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String phoneNumber = (String) v.getTag();

            callPhone(phoneNumber);
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every change, so the list narrows as each character is typed.
            adapter.getFilter().filter(s);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}

/*
 * Shows an alert dialog holding an expandable list with one group per licence name and one child
 * per group holding that licence's text. showLicences inflates the layout, attaches the adapter
 * built by getLicenceAdapter and shows the dialog with an OK button. getLicenceAdapter reads two
 * pairs of parallel string arrays from resources and appends the additional pair after the base
 * pair, so index i still pairs a name with its text. The adapter loads each child's text only when
 * its view is first requested and caches the result per text entry.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LicencesDialog {

    public static void showLicences(Context context) {

        // Inflated without a parent because AlertDialog.Builder.setView attaches the view itself.
        View dialog = LayoutInflater.from(context).inflate(R.layout.licences_dialog, null);
        ExpandableListView licencesList = (ExpandableListView) dialog.findViewById(R.id.licencesDialogListView);
        licencesList.setAdapter(getLicenceAdapter(context));

        // The OK button has a null listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setView(dialog)
                .setPositiveButton(R.string.ok, null)
                .show();

    }

    /**
     * Names and texts are paired by index, so entry i of licencesName belongs with entry i of
     * licencesFullText, and likewise for the two additional arrays.
     */
    private static LicencesAdapter getLicenceAdapter(Context context) {
        LicencesAdapter adapter = new LicencesAdapter(context);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list and the
        // additional entries are appended to it below.
        ArrayList<String> licenceNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesName)));
        ArrayList<String> licenceTexts = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.licencesFullText)));

        ArrayList<String> additionalLicenceNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesName)));
        ArrayList<String> additionalLicenceTexts = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.additionalLicencesFullText)));

        // Additional entries are appended only when both additional arrays are non-empty; with 3
        // base names and 2 additional ones, groups 0-2 come from the base arrays and groups 3-4
        // from the additional arrays.
        if (!additionalLicenceNames.isEmpty() && !additionalLicenceTexts.isEmpty()) {
            for (int i = 0; i < additionalLicenceNames.size() || i < additionalLicenceTexts.size(); i++) {
                licenceNames.add(additionalLicenceNames.get(i));
                licenceTexts.add(additionalLicenceTexts.get(i));
            }
        }

        adapter.setData(licenceNames, licenceTexts);
        return adapter;
    }

    /**
     * Adapter over two parallel raw lists: groupNames gives each group's header and licenceTexts
     * gives the entry used to load that group's single child text.
     */
    static class LicencesAdapter extends BaseExpandableListAdapter {

        ArrayList groupNames, licenceTexts;
        Context context;
        /**
         * Maps a licenceTexts entry to its loaded text; it is filled in getChildView and kept for
         * the adapter's lifetime.
         */
        Map textCache;

        public LicencesAdapter(Context	context) {
            this.context = context;
            textCache = new HashMap();
        }

        /**
         * Called before the adapter is attached; the count and view methods read these lists
         * directly.
         */
        public void setData(ArrayList groupNames, ArrayList licenceTexts){
            this.groupNames = groupNames;
            this.licenceTexts = licenceTexts;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the raw licenceTexts entry, not the loaded text; childPosition is ignored
            // because each group has one child.
            return licenceTexts.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs the group into the high 32 bits and the child into the low 32 bits; group 2,
            // child 0 gives 2 << 32 = 8589934592. childPosition is only ever 0 here, given
            // getChildrenCount.
            return ((long)groupPosition << 32) | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,	boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null){
                // The inflated root is cast straight to TextView below, so this layout's root must
                // be a TextView.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.license_dialog_text_item, parent, false);
            }

            TextView textView = (TextView) convertView;

            String textAssetName = (String)licenceTexts.get(groupPosition);
            String textAssetText = (String)textCache.get(textAssetName);
            // On a cache miss the text comes from TextUtils.loadTextAsset with the application
            // context and is stored, so later expansions of the same group skip the load.
            if (textAssetText == null) {
                textAssetText =
                        TextUtils.loadTextAsset(parent.getContext().getApplicationContext(),
                                textAssetName);
                textCache.put(textAssetName, textAssetText);
            }

            textView.setText(textAssetText);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupNames.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves, which is what hasStableIds reports as stable.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            if (convertView == null){
                // As with the child layout, the root must be a TextView for the cast below.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.licenses_dialog_header_item, parent, false);
            }

            TextView text = (TextView) convertView;

            text.setText((CharSequence)groupNames.get(groupPosition));

            return convertView;

        }

        @Override
        public int getGroupCount() {
            return groupNames.size();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are display-only text, so taps on them are not treated as selections.
            return false;
        }

    }

}

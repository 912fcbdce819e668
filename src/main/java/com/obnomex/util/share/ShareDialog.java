/*
 * Shows the share targets handed over by Share as a list and acts on the tapped row. onCreateView
 * reads the argument Bundle into fields and binds a ShareOptionsAdapter over the package names;
 * each row view keeps a ViewHolder recording its package. onItemClick either handles the print
 * pseudo-package, by posting EV_SHARE_PRINT or printing the message through a WebView, or builds a
 * send intent aimed at the chosen package, and then dismisses the dialog.
 */
package com.obnomex.util.share;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;
import com.obnomex.util.print.PrintUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends DialogFragment implements AdapterView.OnItemClickListener{

	private static final String TAG = ShareDialog.class.getSimpleName();

	public static final String MIME_TYPE_BUNDLE_NAME = "bundle_name_mime_type";
	public static final String SUBJECT_BUNDLE_NAME = "bundle_name_subject";
	public static final String MESSAGE_TYPE_BUNDLE_NAME = "bundle_name_message";
	public static final String MESSAGE_HTML_TYPE_BUNDLE_NAME = "bundle_name_message_html";
	public static final String PACKAGES_LIST_BUNDLE_NAME = "bundle_name_packages_list";
	public static final String URIS_LIST_BUNDLE_NAME = "bundle_name_uris_list";
	public static final String PRINT_EVENT_BUNDLE_NAME = "bundle_name_print_event";

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frameless dialog with the Holo light dialog theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
	}

	@Nullable
	@Override
	@SuppressWarnings("ConstantConditions")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_dialog, container, false);

		// Without arguments the field defaults remain: an empty package list and an empty URI
		// list.
		if (getArguments() != null) {
        	this.type = getArguments().getString(MIME_TYPE_BUNDLE_NAME);
            // Subject and message default to empty, so the Html.fromHtml calls in onItemClick get
            // non-null input even when the key is absent.
            this.subject = getArguments().getString(SUBJECT_BUNDLE_NAME, "");
            this.message = getArguments().getString(MESSAGE_TYPE_BUNDLE_NAME, "");
			this.messageHtml = getArguments().getString(MESSAGE_HTML_TYPE_BUNDLE_NAME, null);
            this.packagesNames = getArguments().getStringArrayList(PACKAGES_LIST_BUNDLE_NAME);
			// Share writes this key only when it had URIs, so null here means a single send rather
			// than multi-send.
			this.uris = getArguments().getParcelableArrayList(URIS_LIST_BUNDLE_NAME);
			this.printEventHandler = getArguments().getBoolean(PRINT_EVENT_BUNDLE_NAME, false);
        }

        shareOptonsListView = (ListView) v.findViewById(R.id.shareOptonsListView);
		ShareOptionsAdapter shareOptionsAdapter = new ShareOptionsAdapter(getActivity(), this.packagesNames);
        shareOptonsListView.setAdapter(shareOptionsAdapter);
		shareOptonsListView.setOnItemClickListener(this);

		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	protected List<String> packagesNames = new ArrayList<String>();
    protected String type;
    protected String subject;
    protected String message;
	protected String messageHtml;
	/**
	 * Replaced by the argument value in onCreateView, which may be null.
	 */
	protected ArrayList<Uri> uris = new ArrayList<Uri>();
    protected boolean printEventHandler;
	protected ListView shareOptonsListView;

	@Override
	@SuppressWarnings("deprecation")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped row's package comes from the holder filled in getView, not from the list
		// position.
		ShareOptionsAdapter.ViewHolder holder=(ShareOptionsAdapter.ViewHolder)view.getTag();
        if (ShareOptionsAdapter.ViewHolder.getPackageName(holder).equals(Share.PRINT_OPTION_FAKE_PACKAGE)) {
        	if (printEventHandler) {
        		EV.post(Share.EV_SHARE_PRINT, null);
			} else {
				WebView webView = new WebView(getActivity());
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setDefaultTextEncodingName("utf-8");
				// Loads the formatted message from Share as HTML with a null base URL.
				webView.loadDataWithBaseURL(null, message, "text/html", "utf-8", null);

				String title = (subject != null && subject.length() != 0) ? subject : "print ePaper...";

				// Printing is requested right after loading, with the same fallback title as
				// PrintUtils.
				PrintUtils.printHTMLContent(title, getActivity(), webView);
			}
        } else {
            // Null URIs select a single ACTION_SEND; a present list, even an empty one, selects
            // ACTION_SEND_MULTIPLE.
            Intent shareIntent = new Intent(uris==null?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, Html.fromHtml(subject).toString());
			// Apps that declare a text/html send filter receive the styled Spanned text; others
			// get the same text flattened to a plain String.
			if (Share.canApplicationHandleHTMLcontent(getActivity(), ShareOptionsAdapter.ViewHolder.getPackageName(holder))) {
				shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, null, new HtmlTagHandler()));
			} else {
				shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message, null, new HtmlTagHandler()).toString());
			}
			// EXTRA_HTML_TEXT is added only for a non-empty HTML message, alongside the plain
			// text.
			if ((messageHtml != null) && !messageHtml.isEmpty()) {
				shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, messageHtml);
			}

			if (uris != null) {
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}

			// Restricting the intent to one package skips the system chooser.
			shareIntent.setPackage(ShareOptionsAdapter.ViewHolder.getPackageName(holder));
        	startActivity(shareIntent);
        }
		// Reached after either branch completes, so the dialog closes after a handled tap.
		dismiss();
	}

	/**
	 * Inner class so getView can use the fragment's getActivity, getResources and getString.
	 */
	class ShareOptionsAdapter extends BaseAdapter{

		Context context;
		List packages;

		public ShareOptionsAdapter(Context context, List packages) {
			this.context =context;
			this.packages=packages;
		}

		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks are resolved through the view's holder instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View gridView = convertView;
			ViewHolder holder;
			// Row views are recycled; a new holder is attached only when a view is inflated.
			if (gridView == null) {
				gridView = LayoutInflater.from(getActivity()).inflate(R.layout.share_options_list_item, parent, false);
				holder=new ViewHolder(gridView);
				gridView.setTag(holder);
			} else {
				holder=(ViewHolder)gridView.getTag();
			}

			// set value into textview
			String packageName = null;
			Drawable icon = null;
			String label = "";

			String currentPackage = (String)packages.get(position);

			if (currentPackage.equals(Share.PRINT_OPTION_FAKE_PACKAGE)) {
				packageName = Share.PRINT_OPTION_FAKE_PACKAGE;
				icon = getResources().getDrawable(R.drawable.btn_pdf_print);
				label = getString(R.string.sharePrintName);
			} else {
				try{
					ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo((String)packages.get(position), 0);
					packageName = applicationInfo.packageName;
					icon = context.getPackageManager().getApplicationIcon(applicationInfo);
					label = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
				} catch(Exception e) {

				}
			}

			// Holder package and icon change only when known; the label is overwritten every time,
			// empty if the lookup failed.
			if (packageName != null) ViewHolder.setPackageName(holder, packageName);
			ViewHolder.getLabelView(holder).setText(label);
			if (icon != null) ViewHolder.getIconView(holder).setImageDrawable(icon);

			return gridView;
		}

		/**
		 * Holds the row's views and the package it stands for; onItemClick reads the package back
		 * through getPackageName.
		 */
		private class ViewHolder {
			private TextView labelView;
			private ImageView iconView;
			private String packageName;
			ViewHolder(View v) {
				labelView = (TextView)v.findViewById(R.id.label);
				iconView = (ImageView) v.findViewById(R.id.icon);
			}

			static TextView getLabelView(ViewHolder holder) {
				return holder.labelView;
			}

			static ImageView getIconView(ViewHolder holder) {
				return holder.iconView;
			}

			static String getPackageName(ViewHolder holder){
				return holder.packageName;
			}

			static void setPackageName(ViewHolder holder, String packageName){
				holder.packageName = packageName;
			}
		}
	}

}

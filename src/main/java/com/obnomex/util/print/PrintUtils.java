/*
 * Wraps Android printing: bitmaps go through PrintHelper, HTML goes through a WebView print
 * adapter handed to the system PrintManager, and a PDF article is rendered into a fresh WebView
 * and then sent down the HTML path. Exceptions are swallowed; the HTML path returns the PrintJob
 * or null.
 */
package com.obnomex.util.print;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.print.PrintHelper;

import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReader;

import java.io.File;

public final class PrintUtils{
	private static final String LOG_TAG = "PrintUtils";

	/**
	 * These values match PrintHelper's own fill and fit constants, so they are passed to
	 * setScaleMode unchanged.
	 */
	public static final int SCALE_MODE_FILL = 2;
	public static final int SCALE_MODE_FIT = 1;

	private PrintUtils() {
		// prevent instantiation for utils class
	}

	public static void printBitmapContent(String aTitle, Bitmap aBmp, Activity aContext, int aScaleType) {
		if ((aContext==null) || (aBmp == null)) {
			return;
		}
		try {
			PrintHelper printHelper = new PrintHelper(aContext);
			// Any other scale value falls back to fill, e.g. 0 becomes SCALE_MODE_FILL.
			if ((aScaleType == SCALE_MODE_FILL) || (aScaleType == SCALE_MODE_FIT)) {
				printHelper.setScaleMode(aScaleType);
			} else {
				printHelper.setScaleMode(SCALE_MODE_FILL);
			}
			printHelper.printBitmap(aTitle, aBmp);
		} catch (Exception e) {
		}
	}
	@SuppressLint("NewApi")
	@SuppressWarnings({ "unused", "deprecation", "unused" })
	public static Object printHTMLContent(String aTitle, Activity aContext, WebView aWebView) {
		if ((aContext == null) || (aWebView==null)) {
			return null;
		}
		if (!isPrintingAvailable())return null;

		try {
			// PrintJobMonitorService is started before the job is submitted; an empty attribute
			// set is passed, so no media size or color mode is fixed here.
			aContext.startService(new Intent(aContext, PrintJobMonitorService.class));
			PrintManager printManager = (PrintManager) aContext.getSystemService(Context.PRINT_SERVICE);
			PrintAttributes.Builder builder = new PrintAttributes.Builder();
			PrintAttributes printAttrs=builder.build();
			PrintDocumentAdapter printAdapter=aWebView.createPrintDocumentAdapter();
			PrintJob printJob = printManager.print(aTitle, printAdapter, printAttrs);
			return printJob;
		} catch (Exception e) {
			return null;
		}
	}
	public static void printPdfArticleJson(PdfMedia.PdfArticleJson aPdfArticleJson, Activity aContext,File aHtmlTemplateDir,String[] aHtmlTemplateContentKeys,int aFlags) {
		PdfArticleJsonHtmlLoader jsonHLoader=new PdfArticleJsonHtmlLoader(PdfReader.getArticleViewHtmlTemplateDir(), aHtmlTemplateDir,aHtmlTemplateContentKeys,aFlags);
		// Final copy so the anonymous content provider below can capture the article.
		final PdfMedia.PdfArticleJson aPdfJson=aPdfArticleJson;
		String title=aPdfArticleJson.getContent("title");
		// Missing or empty titles fall back to a fixed job name.
		if((title==null)||(title.length()==0)){
			title="print ePaper...";
		}
		WebView wv=new WebView(aContext);
		jsonHLoader.loadToWebView(new PdfArticleJsonHtmlLoader.PdfArticleJsonHtmlContentProvider() {
			@Override
			public Object getUniqueKey() {
				return aPdfJson;
			}
			@Override
			public String getContent(String aKey) {
				if(aPdfJson==null){
					return null;
				}
				return aPdfJson.getContent(aKey);
			}
		}, wv, aFlags);
		// Printing is requested right after loadToWebView returns; the PrintJob result is
		// discarded.
		printHTMLContent(title, aContext, wv);
	}
	/**
	 * Returns true unconditionally, so the availability check in printHTMLContent never stops a
	 * print.
	 */
	public static final boolean isPrintingAvailable() {
		return true;
	}

}

/*
 * Finds the groups whose name, tags or publisher contain a search text, after all of them are
 * normalized to lowercase ASCII. It scores each hit and sorts the hits by score, then latest
 * release date, then name. searchGroups_alg_iKiosk fills a result with scored items, and
 * getSorted_alg_iKiosk then orders them.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class PdfGroupSearch {
	
	/**
	 * Matches one run of characters that are neither ASCII letters, digits nor whitespace,
	 * together with the whitespace around it.
	 */
	public static final String IGNORED_CHARS_PATTERN = "\\s*[^a-zA-Z0-9\\s]+\\s*";

	protected static class Item {
		PdfGroup group;
		String name;
		String publisher;
		String tags;
		int score = 0;

		Item(PdfGroup aGroup) {
			group = aGroup;
			name = TextUtils.normalizeStringToAscii(aGroup.getName()).toLowerCase();
			publisher = TextUtils.normalizeStringToAscii(aGroup.getProperties().getPublisher()).toLowerCase();
			tags = TextUtils.normalizeStringToAscii(aGroup.getProperties().getTags()).toLowerCase();
			if (tags == null) {
				tags = "";
			}
		}
	}

	public static class PdfGroupSearchResult {

		protected List<Item> mItems = new ArrayList<Item>();

		/**
		 * Sorts mItems in place: higher score first, then the newer latest document when both
		 * groups have one, then name by the default collator.
		 */
		public List<PdfGroup> getSorted_alg_iKiosk() {
			Collections.sort(mItems, new Comparator() {
				public int compareItems(Item a, Item b) {
					int d = b.score - a.score;
					if (d != 0) return d;
					if (b.group.getLatestDoc() != null && a.group.getLatestDoc() != null) {
						d = b.group.getLatestDoc().getReleaseDateFull().compareTo(a.group.getLatestDoc().getReleaseDateFull());
						if (d != 0) return d;
					}
					d = TextUtils.getDefaultCollator().compare(a.name, b.name);
					return d;
				}
				@Override
				public int compare(Object o1, Object o2) {
					return compareItems((Item)o1, (Item)o2);
				}
			});

			Vector<PdfGroup> out = new Vector<PdfGroup>();
			for (int i=0; i<mItems.size(); i++) {
				out.add(mItems.get(i).group);
			}
			return out;
		}

	}

	public static PdfGroupSearchResult searchGroups_alg_iKiosk(List<PdfGroup> aGroups, String aSearchText) {
		PdfGroupSearchResult out = new PdfGroupSearchResult();
		aSearchText = TextUtils.normalizeStringToAscii(aSearchText).toLowerCase();
		for (int i=0; i<aGroups.size(); ++i) {
			Item item = new Item(aGroups.get(i));
			if (strContains(item.name, aSearchText) ||
					strContains(item.tags, aSearchText) ||
					strContains(item.publisher, aSearchText) ) {
				out.mItems.add(item);

				// Scores add up. For the search text news, the name news daily gets 80 + 60 + 40 =
				// 180 and the name news gets 500 + 60 + 40 = 600, while the tags sport,news, add
				// 60 + 10. A hit found only in the publisher, or only through strContains, keeps a
				// score of 0.
				if (item.name.equals(aSearchText)) item.score += 500;

				// search text as a literal inside the regular expressions below
				final String txt = Pattern.quote(aSearchText);
				if (item.name.matches(txt + " .*")) item.score += 80;
				if (item.name.matches(" " + txt + ".*")) item.score += 80;
				if (item.name.matches(txt + ".*")) item.score += 60;
				if (item.name.contains(aSearchText)) item.score += 40;
				if (item.tags.matches(".*" + txt + ",.*")) item.score += 60;
				if (item.tags.matches(txt + ",.*")) item.score += 80;
				if (item.tags.contains(aSearchText)) item.score += 10;
			}
		}

		return out;
	}

	/**
	 * Tries a plain match first, then the haystack with each ignored run turned into a space, then
	 * with it removed. For c't magazin the variants are c t magazin and ct magazin, so the needle
	 * ct matches.
	 */
	public static boolean strContains(String aHaystack, String aNeedle) {
		aHaystack = aHaystack.toLowerCase();
		aNeedle = aNeedle.toLowerCase();
		if (aHaystack.contains(aNeedle)) return true;
		String hay = aHaystack.replaceAll(IGNORED_CHARS_PATTERN, "\t");
		if (hay.replace('\t', ' ').contains(aNeedle)) return true;
		if (hay.replace("\t", "").contains(aNeedle)) return true;
		return false;
	}


}

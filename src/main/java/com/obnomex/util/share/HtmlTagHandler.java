package com.obnomex.util.share;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps lists and tables of shared html readable in the plain text Html.fromHtml makes of them:
 * list items on lines of their own ("• " or "1. "), table rows on lines, cells separated by a space.
 */
public class HtmlTagHandler implements Html.TagHandler {

    // per open list: -1 for <ul>, else the number of the last <li> of the <ol>
    private Deque<Integer> mLists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // ul pushes -1 so li can tell bullets from numbers. ol starts at 0, so its first
                // li gets 1. A closing tag with no open list pops nothing.
                mLists.push(tag.equalsIgnoreCase("ul") ? -1 : 0);
            } else if (!mLists.isEmpty()) {
                mLists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li") && opening) {
            newLine(output);
            // An li outside any list also gets a bullet.
            if (mLists.isEmpty() || mLists.peek() < 0) {
                output.append("• ");
            } else {
                // Nested lists keep separate counters; only the innermost list, on top of the
                // stack, is counted up.
                int num = mLists.pop() + 1;
                mLists.push(num);
                output.append(num + ". ");
            }
        } else if (tag.equalsIgnoreCase("tr")) {
            newLine(output);
        } else if ((tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) && !opening) {
            // Only closing cells add a space; rows are broken at tr.
            output.append(' ');
        }
    }

    private void newLine(Editable output) {
        // A break is added only if the text doesn't already end with one, so nested tags produce
        // no empty lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }
}

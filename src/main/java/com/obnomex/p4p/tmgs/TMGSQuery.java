/*
 * Builds HTTP POST queries for article search, topic-monitor folders and bookmark organizing, runs
 * them, and parses the streamed JSON replies into result sets for a list UI. The nested Builder
 * writes the query's fields and then turns them into the POST parameter map. execute,
 * loadNextSubset and loadFromServerAndCache each mark the query as the latest of its TYPE in a
 * static registry before queuing work on the manager's executor, and a queued run that is no
 * longer the latest of its type returns without sending. Response parses one reply into highlight
 * items, articles, topic folders and a filter, joins articles to highlights by id, and builds the
 * displayed list. Each later page handed to processJson is merged after the pages already held.
 * finalizeQueryRequest advances the page index on success, releases the request and posts
 * EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4plib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The query is also the body processor for its own requests, so processJson receives each reply,
 * and it is registered as an EV receiver so uiEvent sees completion events.
 */
public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver
{
    /**
     * One result set, either a single page or several pages joined by merge. Being an inner class,
     * each instance reads paging size, type and bookmarks from its enclosing query.
     */
    public class Response extends P4PDataSource.DataSourceObject
    {
        private static final String EMPTY_STRING = "";
        public static final String K_BODY = "body";
        public static final String K_BODY_HIGHLIGHT = "body_highlight";
        public static final String K_DOCS = "docs";
        public static final String K_FILTERS = "filters";
        public static final String K_GSID = "id";
        public static final String K_HIGHLIGHTING = "highlighting";
        public static final String K_IMAGE_SRC = "image_src";
        public static final String K_RESPONSE = "response";
        public static final String K_RESPONSE_HEADER = "responseHeader";
        public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";
        public static final String K_START = "start";
        public static final String K_SUBTITLE = "subtitle";
        public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
        public static final String K_TITLE = "title";
        public static final String K_TITLE_HIGHLIGHT = "title_highlight";
        public static final String K_TM_FOLDERS = "folders";
        public static final String K_TOTAL_NUM_FOUND = "numFound";


        /**
         * mResultItems holds only the joined article items in server order. mDisplayedItems is
         * rebuilt from it and adds date headers, a second-search banner and a load-more row.
         */
        protected TMGSFilter mFilter;
        protected List<TMGSItem> mDisplayedItems = new ArrayList<>();
        protected List<TMGSItem> mResultItems = new ArrayList<>();
        /**
         * Filled by parseHighlighting and keyed by the gsId each highlight entry is filed under.
         * Only articles whose id appears here reach mResultItems.
         */
        protected Map<String, TMGSItem> mHighlightItemsById = new HashMap<>();
        protected List<TMGSTopicFolder> mTopicFolders = new ArrayList<>();
        /**
         * Keyed by the lower-cased clean phrase, so a lookup must lower-case its key first. A
         * later folder with the same phrase or id replaces the earlier one in these maps, while
         * the list keeps both.
         */
        protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase = new HashMap<>();
        protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId = new HashMap<>();

        // generated from server response and object constructs
        protected List<TMGSArticle> mArticlesSortedFromServer = new ArrayList<>();

        protected int mStartIdx = 0;
        /**
         * Stays -1 until a numFound value is parsed, which tells a caller that no count has
         * arrived yet.
         */
        protected int mTotalResults = -1;
        protected boolean mDisplayingSecondSearchResults = false;
        /**
         * Set after parsing when the kept article count equals exactly one full page, and combined
         * across pages by merge.
         */
        protected boolean mCanLoadMoreResults = false;


        /**
         * Returns null for an empty array or one holding no strings, so the caller only sets image
         * sources when at least one string was read. An element that is not a string is skipped
         * with skipValue.
         */
        private List<String> parseImgSourcesArray(JsonReader jReader) throws IOException
        {
            jReader.beginArray();
            List<String> result = null;
            while(jReader.peek() != JsonToken.END_ARRAY)
            {
                try
                {
                    String src = jReader.nextString();
                    if(result == null)
                        result = new ArrayList<>();
                    result.add(src);
                }
                catch(Throwable t)
                {
                    jReader.skipValue();
                }
            }
            jReader.endArray();
            return result;
        }

        /* public interfaces */

        public boolean canLoadMoreResults()
        {
            return this.mCanLoadMoreResults;
        }

        /**
         * Date headers are compared with Date.equals, so one header appears per run of items with
         * the same Date value. For example, dates D1, D1, D2 give header D1, item, item, header
         * D2, item. Starting from the epoch date makes the first item always get a header, unless
         * its date is exactly the epoch.
         */
        protected void generateDisplayedItems()
        {
            mDisplayedItems.clear();
            if(mDisplayingSecondSearchResults)
            {
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }

            /// generate "date" headers into the list
            Date lastItemDate = new Date(0);
            for (int i = 0; i < mResultItems.size(); i++)
            {
                TMGSItem item = mResultItems.get(i);
                if (!lastItemDate.equals(item.getDate()))
                {
                    mDisplayedItems.add(new TMGSItem(item.getDate()));
                    lastItemDate = item.getDate();
                }
                mDisplayedItems.add(item);
            }
            if(mCanLoadMoreResults)
            {
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
            }
        }

        /**
         * Returns the internal list itself, not a copy, so changes made by a caller change this
         * result set.
         */
        public List<TMGSItem> getArticleItems()
        {
            return mResultItems;
        }

        public List<TMGSItem> getDisplayedItems()
        {
            return mDisplayedItems;
        }

        public TMGSFilter getFilter()
        {
            return mFilter;
        }

        public int getStartIdx()
        {
            return mStartIdx;
        }

        public List<TMGSTopicFolder> getTopicFolders()
        {
            return mTopicFolders;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByGsId()
        {
            return mTopicFoldersByGsId;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase() {
            return mTopicFoldersByPhrase;
        }

        public int getTotalResults()
        {
            return mTotalResults;
        }

        public boolean isDisplayingSecondSearchResults()
        {
            return mDisplayingSecondSearchResults;
        }

        @Override
        public void loadStateFromOriginalStream(long timeNow, InputStream is) throws IOException, ParseException
        {
            // Entry point used when the data source fills this object from a cached or downloaded
            // stream. The body is decoded as UTF-8 and parsed the same way as a live reply.
            JsonReader jReader = new JsonReader(new InputStreamReader(is, "utf-8"));
            parse(jReader);
            jReader.close();
        }

        /**
         * this is the newer page and olderResultSet holds everything loaded before it. Older items
         * come first, then the new ones. Folders, total and filter are taken from the newer page,
         * and the start index from the older one, so it keeps pointing at the first page. The
         * result is always a plain Response.
         */
        protected Response merge(Response olderResultSet)
        {
            Response newResultSet = new Response();
            newResultSet.mResultItems.addAll(olderResultSet.mResultItems);
            newResultSet.mResultItems.addAll(this.mResultItems);
            newResultSet.mTopicFolders= this.mTopicFolders;
            newResultSet.mTotalResults = this.mTotalResults;
            newResultSet.mFilter = this.mFilter;
            newResultSet.mStartIdx = olderResultSet.mStartIdx;

            /* both result sets must fill at least a whole page, or the end of list
               item will not be shown */
            boolean thisQueryAllowsMoreResults = this.mResultItems.size() >= TMGSQuery.this.mMaxItemsPerPage;
            boolean oldQueryAllowsMoreResults = olderResultSet.mResultItems.size() >= TMGSQuery.this.mMaxItemsPerPage;

            newResultSet.mCanLoadMoreResults = thisQueryAllowsMoreResults && oldQueryAllowsMoreResults;
            newResultSet.generateDisplayedItems();
            return newResultSet;
        }

        /**
         * The top-level value must be an object, otherwise IllegalArgumentException is thrown.
         * Top-level keys match case-insensitively, nested keys match exactly, and unknown keys are
         * skipped. The join below runs only after the whole object is read, because highlights and
         * docs can arrive in either order.
         */
        public void parse(JsonReader jReader) throws IOException, ParseException
        {
            if(jReader.peek() != JsonToken.BEGIN_OBJECT)
            {
                throw new IllegalArgumentException();
            }

            jReader.beginObject();
            while(jReader.hasNext())
            {
                String name = jReader.nextName();
                if(name.equalsIgnoreCase(K_TM_FOLDERS))
                {
                    parseFolders(jReader);
                }
                else if(name.equalsIgnoreCase(K_RESPONSE))
                {
                    parseResponse(jReader);
                }
                else if(name.equalsIgnoreCase(K_RESPONSE_HEADER))
                {
                    parseResponseHeader(jReader);
                }
                else if(name.equalsIgnoreCase(K_FILTERS))
                {
                    parseFilters(jReader);
                }
                else if(name.equalsIgnoreCase(K_HIGHLIGHTING))
                {
                    parseHighlighting(jReader);
                }
                else if(name.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS))
                {
                    this.mDisplayingSecondSearchResults = jReader.nextBoolean();
                }
                else
                {
                    jReader.skipValue();
                }
            }
            jReader.endObject();

            /* merge the TMGSItems with data provided by the server and into the final result set */
            if(TMGSQuery.this.mType == TYPE.BOOKMARKS_ORGANIZE)
            {
                // For bookmark queries an article is kept only if it has a highlight item and its
                // bookmark id is found in the query's mBookmarks map. Dropped articles are removed
                // from mArticlesSortedFromServer, so the full-page check below counts only kept
                // ones. For example, 20 docs with one lacking a highlight leave 19, and no more
                // pages are offered.
                Iterator<TMGSArticle> itor = this.mArticlesSortedFromServer.iterator();
                while(itor.hasNext())
                {
                    TMGSArticle article = itor.next();

                    TMGSItem item = this.mHighlightItemsById.get(article.getGsId());
                    if(item == null)
                        itor.remove();
                    else
                    {
                        String bookmarkId = article.getBookmarkId();
                        TMGSBookmark bookmark = TMGSQuery.this.mBookmarks.get(bookmarkId);
                        if(bookmark == null)
                            itor.remove();
                        else
                        {
                            // Only article-type bookmarks get the parsed article attached, but
                            // every kept item carries its bookmark.
                            if(bookmark.getType() == TMGSBookmark.TYPE.ARTICLE)
                                bookmark.setArticle(article);

                            item.setBookmark(bookmark);
                            this.mResultItems.add(item);
                        }
                    }
                }

                this.mCanLoadMoreResults = (this.mArticlesSortedFromServer.size() == TMGSQuery.this.mMaxItemsPerPage);
            }
            else
            {
                // Items are added in the order of the docs array, not the order of the
                // highlighting object, so server sorting is preserved.
                Iterator<TMGSArticle> itor = this.mArticlesSortedFromServer.iterator();
                while(itor.hasNext())
                {
                    TMGSArticle article = itor.next();

                    TMGSItem item = this.mHighlightItemsById.get(article.getGsId());
                    if(item == null)
                        itor.remove();
                    else
                    {
                        item.setArticle(article);
                        this.mResultItems.add(item);
                    }
                }

                this.mCanLoadMoreResults = (this.mArticlesSortedFromServer.size() == TMGSQuery.this.mMaxItemsPerPage);
            }

            generateDisplayedItems();

        }

        /**
         * Uses the array's first element as the text. An empty array leaves the empty default.
         */
        protected String parseContentArray(JsonReader jReader) throws IOException
        {
            jReader.beginArray();
            String parsedContent = EMPTY_STRING;
            if(jReader.peek() != JsonToken.END_ARRAY)
            {
                try
                {
                    parsedContent = jReader.nextString();
                }
                catch(Throwable t) {}
            }
            jReader.endArray();
            return parsedContent;
        }

        protected void parseDocsArray(JsonReader jReader) throws IOException
        {
            jReader.beginArray();
            // One formatter serves the whole array, and it is fixed to UTC because the result date
            // pattern ends in a literal Z. The loop assumes each TMGSArticle constructor call
            // consumes exactly one array element.
            SimpleDateFormat sdf = new SimpleDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            while (jReader.hasNext())
            {
                TMGSArticle article = new TMGSArticle(jReader, sdf);
                mArticlesSortedFromServer.add(article);
            }
            jReader.endArray();
        }

        protected void parseFilters(JsonReader jReader) throws IOException, ParseException
        {
            jReader.beginObject();
            // Bookmark queries start from the app's default bookmarks filter, so keys missing from
            // the reply keep their default values. Other types start from an empty builder.
            TMGSFilter.Builder builder = TMGSQuery.this.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE
                ? new TMGSFilter.Builder(TMGSManager.get().getAppCallback().getDefaultBookmarksFilter())
                : new TMGSFilter.Builder();
            TMGSQuery.TYPE mType = TMGSQuery.this.mType;
            while(jReader.hasNext())
            {
                String name = jReader.nextName();

                if(name.equals(K_ONLY_ACCESSIBLE))
                {
                    builder.setOnlyAccessible(jReader.nextBoolean());
                }
                else if(name.equals(K_ONLY_DOWNLOADED))
                {
                    builder.setOnlyDownloaded(jReader.nextBoolean());
                }
                else if(name.equals(K_CONTENT_TYPE))
                {
                    String option = jReader.nextString();
                    builder.setSelectedContentTypeOption(option);
                }
                else if(name.equals(K_DATE_START))
                {
                    // Dates use the query's yyyy-MM-dd formatter in the default time zone, and a
                    // ParseException propagates out of parse.
                    Date date = mSdf.parse(jReader.nextString());
                    builder.setStartDate(date);
                }
                else if(name.equals(K_DATE_END))
                {
                    Date date = mSdf.parse(jReader.nextString());
                    builder.setEndDate(date);
                }
                else if(name.equals(K_GROUPS_IDS))
                {
                    try
                    {
                        // The value is a comma-separated list of integer ids, and empty pieces are
                        // skipped. For example, "3,,7," selects 3 and 7. A non-numeric piece stops
                        // the loop quietly, and ids set before it stay selected.
                        String input = jReader.nextString();
                        String[] idsSelectedByUser = input.split(",");
                        for (int i = 0; i < idsSelectedByUser.length; i++)
                        {
                            if(idsSelectedByUser[i].length() > 0)
                            {
                                builder.setPdfGroupSelected(Integer.parseInt(idsSelectedByUser[i]), true);
                            }
                        }
                    }
                    catch(Throwable t){}
                }
                else
                {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
            mFilter = builder.build();
        }

        /**
         * A folder whose constructor throws is skipped with skipValue, so one bad entry does not
         * abort the whole array.
         */
        protected void parseFolders(JsonReader jReader) throws IOException
        {
            jReader.beginArray();
            while(jReader.hasNext())
            {
                try
                {
                    TMGSTopicFolder folder = new TMGSTopicFolder(jReader);
                    mTopicFolders.add(folder);
                    mTopicFoldersByPhrase.put(folder.getCleanPhrase().toLowerCase(), folder);
                    mTopicFoldersByGsId.put(folder.getGsFolderId(), folder);
                }
                catch(Throwable t)
                {
                    jReader.skipValue();
                }
            }
            jReader.endArray();
        }

        protected void parseHighlighting(JsonReader jReader) throws IOException
        {
            jReader.beginObject();
            while(jReader.hasNext())
            {
                /// each entry is keyed by the item's gsId
                String gsId = jReader.nextName();
                jReader.beginObject();
                List<String> imgSources = null;
                String titleHighlight = EMPTY_STRING;
                String subtitleHighlight = EMPTY_STRING;
                String bodyHighlight = EMPTY_STRING;
                while(jReader.hasNext())
                {
                    String name = jReader.nextName();
                    if(name.equals(K_TITLE_HIGHLIGHT))
                    {
                        titleHighlight = parseContentArray(jReader);
                    }
                    else if(name.equals(K_SUBTITLE_HIGHLIGHT))
                    {
                        subtitleHighlight = parseContentArray(jReader);
                    }
                    else if(name.equals(K_BODY_HIGHLIGHT))
                    {
                        bodyHighlight = parseContentArray(jReader);
                    }
                    else if(name.equals(K_IMAGE_SRC))
                    {
                        imgSources = parseImgSourcesArray(jReader);
                    }
                    else
                    {
                        jReader.skipValue();
                    }
                }
                jReader.endObject();

                TMGSItem item = new TMGSItem(gsId, titleHighlight, subtitleHighlight, bodyHighlight);
                if(imgSources != null)
                    item.setImgSources(imgSources);
                mHighlightItemsById.put(item.getGsId(), item);
            }
            jReader.endObject();
        }

        /**
         * Reads the docs array plus the numFound total and the start offset. Any other key is
         * skipped.
         */
        protected void parseResponse(JsonReader jReader) throws IOException
        {
            jReader.beginObject();
            while(jReader.hasNext())
            {
                String name = jReader.nextName();
                if(name.equals(K_DOCS))
                {
                    parseDocsArray(jReader);
                }
                else if(name.equals(K_TOTAL_NUM_FOUND))
                {
                    mTotalResults = jReader.nextInt();
                }
                else if(name.equals(K_START))
                {
                    this.mStartIdx = jReader.nextInt();
                }
                else
                {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
        }

        protected void parseResponseHeader(JsonReader jReader) throws IOException
        {
            // The header object is consumed whole and ignored, so the reader stays positioned for
            // the next key.
            jReader.skipValue();
        }
    }

    /**
     * The query exists from the moment the Builder is created, and each setter writes straight
     * into it. build() derives the POST parameters from those fields, so it must be called after
     * the setters. Repeated calls rebuild the map on the same query.
     */
    public static class Builder
    {
        TMGSQuery query = new TMGSQuery();
        /**
         * Formats filter dates as yyyy-MM-dd for the request, the same pattern parseFilters reads
         * back with the query's own formatter.
         */
        protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Replaces any response with a fresh one filled with numItems placeholder items. Every
         * third item (i = 0, 3, 6) uses its subtitle as the title. The date moves forward one day
         * after items where i % 4 == 0 or i % 7 == 0, so 5 items get dates D, D+1, D+1, D+1, D+1.
         * All of them share the current time of day, so headers group them by day.
         */
        public Builder addDummyItems(int numItems)
        {
            Calendar dummyCal = Calendar.getInstance();
            query.mResp = query.new Response();
            if(query.mResp.mResultItems.size() > 0)
            {
                TMGSItem oldestItem = query.mResp.mResultItems.get(query.mResp.mResultItems.size() - 1);
                dummyCal.setTime(oldestItem.getDate());
            }

            for(int i = 0; i < numItems; i++)
            {
                String dummyTitle = "Dummy item title " + i;
                String dummySubtitle = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";
                String dummyGsId = "dummyGsId-" + i;
                if(i % 3 == 0)
                {
                    dummyTitle = dummySubtitle;
                }
                TMGSItem item = new TMGSItem(dummyGsId, dummyTitle, dummySubtitle, "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.");

                Date date = dummyCal.getTime();
                TMGSArticle dummyArticle = new TMGSArticle(date);
                item.setArticle(dummyArticle);

                query.mResp.mResultItems.add(item);
                if(i % 4 == 0 || i % 7 == 0)
                {
                    dummyCal.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            query.mResp.generateDisplayedItems();
            return this;
        }

        public TMGSQuery build()
        {
            // Common parameters are set first. The page index is not set here but added before
            // each request, because it changes between pages.
            query.mReqPostParams=new HashMap<>();
            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);
            if(query.mSsoId != null)
                query.mReqPostParams.put(PARAM_SSO_ID, query.mSsoId);

            query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);
            query.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager.get().getAccessibleIssuesIdsString());
            query.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get().getDownloadedIssuesIdsString());
            // The page size comes from the same app callback the constructor uses for
            // mMaxItemsPerPage, so the full-page check in parse matches what was requested.
            query.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));
            query.mReqPostParams.put(PARAM_RANGE, TMGSManager.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());
            // Filter parameters reuse the K_ keys that parseFilters reads, so a filter sent here
            // can come back in the reply's filters object.
            if(query.mFilter != null)
            {
                query.mReqPostParams.put(K_ONLY_ACCESSIBLE, Boolean.toString(query.mFilter.getFlagOnlyAccessibleIssues()));
                query.mReqPostParams.put(K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.getFlagOnlyDownloadedIssues()));
                String selectedDocType = query.mFilter.getSelectedContentTypeString();
                if(selectedDocType != null)
                    query.mReqPostParams.put(K_CONTENT_TYPE, selectedDocType);
                query.mReqPostParams.put(K_GROUPS_IDS, query.mFilter.getSelectedPdfGroupsIdsString());
                query.mReqPostParams.put(K_DATE_START, mSdf.format(query.mFilter.getStartDate()));
                query.mReqPostParams.put(K_DATE_END, mSdf.format(query.mFilter.getEndDate()));
            }

            // Types without a case here (list, new hits count, merge) send only the common and
            // filter parameters.
            switch(query.mType)
            {
                /* search articles */
                case SEARCH:
                    query.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
                    query.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(query.mPersist));
                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;

                /* folders */
                case TOPIC_MONITOR_GET:
                    if(query.mDeactivatedThemeFolderIds != null) {
                        query.mReqPostParams.put(PARAM_DEACTIVATE_FOLDERS, query.mDeactivatedThemeFolderIds);
                    }
                    query.mReqPostParams.put(PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
                    break;

                /* add */
                case TOPIC_MONITOR_ADD:
                    query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
                    break;

                /* delete */
                case TOPIC_MONITOR_DELETE:
                    // A delete requires setTopicFolder to have been called, since the folder id is
                    // read from it here.
                    query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.getGsFolderId());
                    break;

                /* organize bookmarks */
                case BOOKMARKS_ORGANIZE:
                    // Each bookmark becomes one JSON object, and a missing article id is sent as
                    // an empty string. Order follows the HashMap, not insertion. If building fails
                    // midway, the objects added so far are still sent.
                    JSONArray bookmarksJsonArr = new JSONArray();
                    try
                    {
                        if(query.mBookmarks != null)
                        {
                            for (TMGSBookmark bookmark : query.mBookmarks.values())
                            {
                                JSONObject bookmarkJsonObject = new JSONObject();
                                bookmarkJsonObject.put("id", bookmark.getId());
                                bookmarkJsonObject.put("documentId", bookmark.getIssueId());
                                bookmarkJsonObject.put("articleId", bookmark.getArticleId() == null ? "" : bookmark.getArticleId());
                                bookmarkJsonObject.put("createdAt", bookmark.getCreatedAt());
                                bookmarksJsonArr.put(bookmarkJsonObject);
                            }
                        }
                    }
                    catch(Throwable t)
                    {

                    }

                    query.mReqPostParams.put(PARAM_BOOKMARKS, bookmarksJsonArr.toString());
                    break;
            }
            return query;
        }

        public Builder setAppId(String appId)
        {
            query.mAppId = appId;
            return this;
        }

        /**
         * Bookmarks are keyed by the decimal string of their id, which is the form parse looks up
         * with article.getBookmarkId(). Calls accumulate, and a repeated id replaces the earlier
         * bookmark.
         */
        public Builder setBookmarks(List<TMGSBookmark> bookmarks)
        {
            if(query.mBookmarks == null)
                query.mBookmarks = new HashMap<>();
            for(TMGSBookmark bookmark : bookmarks)
                query.mBookmarks.put(Integer.toString(bookmark.getId()), bookmark);

            return this;
        }

        public Builder setFilter(TMGSFilter filter)
        {
            query.mFilter = filter;
            return this;
        }

        public Builder setPersist(boolean persist)
        {
            query.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persistFilters)
        {
            query.mPersistFilters = persistFilters;
            return this;
        }

        public Builder setSearchPhrase(String phrase)
        {
            query.mPhrase = phrase;
            return this;
        }

        public Builder setSecondSearch(boolean secondSearch)
        {
            query.mCanPerformSecondSearch = secondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId)
        {
            query.mSsoId = ssoId;
            return this;
        }

        public Builder setTopicFolder(TMGSTopicFolder themeFolder)
        {
            query.mTopicFolder = themeFolder;
            return this;
        }

        /**
         * Collects the ids of inactive folders as a comma-joined string, for example "B,C" when B
         * and C are inactive. With all folders active the string is empty and is still sent. A
         * null list clears it, so no parameter is sent.
         */
        public Builder setTopicFolders(List<TMGSTopicFolder> themeFolders)
        {
            query.mThemeFolders = themeFolders;

            if(themeFolders == null)
            {
                query.mDeactivatedThemeFolderIds = null;
                return this;
            }

            StringBuilder sb = new StringBuilder();
            for(TMGSTopicFolder folder : themeFolders)
            {
                if(!folder.isActive())
                {
                    sb.append(folder.getGsFolderId());
                    sb.append(',');
                }
            }
            /* remove last comma */
            if(sb.length() > 0)
            {
                sb.deleteCharAt(sb.length()-1);
            }

            query.mDeactivatedThemeFolderIds = sb.toString();
            return this;
        }

        public Builder setType(TYPE type)
        {
            query.mType = type;
            return this;
        }
    }

    /* members that detail query type and parameters */
    public enum TYPE
    {
        SEARCH,
        TOPIC_MONITOR_GET,
        TOPIC_MONITOR_ADD,
        TOPIC_MONITOR_DELETE,
        TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT,
        TOPIC_MONITOR_MERGE,
        BOOKMARKS_ORGANIZE
    }

    /**
     * These keys serve both as request parameter names in build and as field names in the reply's
     * filters object.
     */
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_GROUPS_IDS = "pdfPlacesIds";
    public static final String K_DATE_START = "dateStart";
    public static final String K_DATE_END = "dateEnd";

    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_BOOKMARKS = "bookmarks";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PERSIST_FILTERS = "persistFilters";
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_RANGE = "range";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_SSO_ID = "ssoId";

    private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final boolean DBG = false;
    // latest query per query type
    private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<>();

    protected String mAppId;
    protected HashMap<String, TMGSBookmark> mBookmarks;
    protected boolean mCanPerformSecondSearch;
    protected String mDeactivatedThemeFolderIds = null;
    protected TMGSFilter mFilter;
    /**
     * Non-null while a request is running, which makes execute, loadNextSubset and the cache
     * loaders return without starting another. Volatile because it is written on the executor
     * thread and read by callers.
     */
    protected volatile P4PHttp.Request mHttpReq;
    protected int mMaxItemsPerPage;
    /**
     * Starts at 1 and goes up by one after each successful load, so the next request asks for the
     * following page.
     */
    protected int mNextResultsPageIdx;
    protected boolean mPersist;
    protected boolean mPersistFilters;
    protected String mPhrase;
    protected Map<String, String> mReqPostParams;
    protected volatile Response mResp;
    protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    private boolean mSuccess = false;
    protected String mSsoId;
    protected List<TMGSTopicFolder> mThemeFolders;
    protected long mTimestampMillis;
    protected TMGSTopicFolder mTopicFolder;
    protected TYPE mType;

    /**
     * Every instance registers for both global events, so uiEvent and the data-source finalizer
     * must check that an event concerns this query. Paging size and timestamp are read from the
     * manager once, here.
     */
    protected TMGSQuery()
    {
        EV.register("P4PHttp_asyncReqDone", this);
        EV.register("evP4PDataSourceLoaded", this);
        this.mTimestampMillis = TMGSManager.get().getTimestampMillis();
        this.mCanPerformSecondSearch = false;
        this.mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();
        this.mNextResultsPageIdx = 1;
        this.mType = TYPE.SEARCH;
    }

    /* package */ static Response responseOf(TMGSQuery q)
    {
        return q.createResponse();
    }

    /* package */ static boolean isCurrentQuery(TMGSQuery query)
    {
        return isLatestQueryForItsType(query);
    }

    /**
     * Folder list, add and delete replies are bare folder arrays, new-hits-count replies carry
     * only a total, and every other type uses the full Response parser.
     */
    private Response createResponse()
    {
        switch(this.mType)
        {
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
                return new TopicFoldersResponse();

            case TOPIC_MONITOR_NEW_HITS_COUNT:
                return new NewHitsCountResponse();

            case SEARCH:
            case TOPIC_MONITOR_MERGE:
            case BOOKMARKS_ORGANIZE:

            default:
                return new Response();
        }
    }

    private static TMGSQuery getLatestQueryByType(TYPE type)
    {
        synchronized(mLatestQueryByType)
        {
            return mLatestQueryByType.get(type.ordinal());
        }
    }

    /**
     * Identity comparison, so only the exact instance registered last for its type counts as
     * current.
     */
    private static boolean isLatestQueryForItsType(TMGSQuery candidate)
    {
        synchronized(mLatestQueryByType)
        {
            TMGSQuery serverSide = mLatestQueryByType.get(candidate.getType().ordinal());
            boolean result = serverSide == candidate;
            return result;
        }
    }

    private static void setLatestQueryByType(TMGSQuery query)
    {
        synchronized(mLatestQueryByType)
        {
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /* Methods that will perform async operations on the manager's executor */
    public void execute()
    {
        if(mHttpReq != null)
            return;

        setLatestQueryByType(this);

        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                String targetUrl = TMGSManager.get().getApiUrl(mType);
                if(targetUrl == null)
                    return;

                if(!isCurrentQuery(TMGSQuery.this))
                {
                    return;
                }

                P4PHttp.RequestBuilder httpReqBuilder = App.get().p4pHttp().POST(targetUrl);
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                httpReqBuilder.postParams(mReqPostParams)
                              .processResponseWith(TMGSQuery.this);
                mHttpReq = httpReqBuilder.build();
                mHttpReq.execSync();

                finalizeQueryRequest();
                /* notify listeners that we received a result set */
                EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
            }
        };
        TMGSManager.get().getExecutor().execute(runnable);
    }

    /**
     * evP4PDataSourceLoaded reaches every registered query, so only the data source whose data is
     * this query's current mResp, by identity, is handled. A cache load and a server load both
     * count as success. The event is posted even on failure, so listeners can stop waiting.
     */
    protected void finalizeQueryRequest(P4PDataSource<Response> dataSource)
    {
        /* is this notification regarding this query ? */
        if(dataSource.getData() == mResp)
        {
            if(dataSource.getStatus() == P4PDataSource.STATUS.LOADED_CACHE ||
                    dataSource.getStatus() == P4PDataSource.STATUS.LOADED_SERVER)
            {
                this.mSuccess = true;
                this.mNextResultsPageIdx++;          /* prepare next result page index */
            }
            /* pass down event regardless of data source status */
            EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
        }
    }

    public TMGSFilter getFilter()
    {
        return mFilter;
    }

    public String getPhrase()
    {
        return mPhrase;
    }

    public Response getReponse()
    {
        return mResp;
    }

    public long getTimestampMillis()
    {
        return mTimestampMillis;
    }

    public TYPE getType()
    {
        return mType;
    }

    public boolean isPersistFilters()
    {
        return mPersistFilters;
    }

    public boolean isSuccess()
    {
        return mSuccess;
    }

    /**
     * Sets up a fresh response and starts a cache-only load on the executor. It neither registers
     * the query as latest nor adds a page index. Completion is handled by
     * finalizeQueryRequest(P4PDataSource) when an evP4PDataSourceLoaded event carries this data
     * source.
     */
    public void loadFromCache(String cacheIdString)
    {
        String targetUrl = TMGSManager.get().getApiUrl(mType);
        if(targetUrl == null)
            return;

        if(mHttpReq != null)
            return;

        if(mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING)
            return;

        mResp = createResponse();

        P4PHttp.RequestBuilder httpReqBuilder = App.get().p4pHttp()
                .POST(targetUrl)
                .postParams(mReqPostParams);
        P4PDataSource<Response> dataSrc = new P4PDataSource<>(cacheIdString, httpReqBuilder, App.get().getTime());
        dataSrc.loadFromCache(mResp, TMGSManager.get().getExecutor());
    }

    /**
     * Each run builds a fresh mResp that the data source fills directly through
     * loadStateFromOriginalStream, so pages are not merged here, unlike in loadNextSubset.
     */
    public void loadFromServerAndCache(String cacheIdString)
    {
        if(mHttpReq != null)
            return;

        if(mResp != null && mResp.getStatus() == P4PDataSource.STATUS.LOADING)
            return;

        setLatestQueryByType(this);

        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                String targetUrl = TMGSManager.get().getApiUrl(mType);
                if(targetUrl == null)
                    return;

                if(!isCurrentQuery(TMGSQuery.this))
                {
                    return;
                }

                mResp = responseOf(TMGSQuery.this);

                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                P4PHttp.RequestBuilder httpReqBuilder = App.get().p4pHttp()
                        .POST(targetUrl)
                        .postParams(mReqPostParams);

                P4PDataSource<Response> dataSrc = new P4PDataSource<>(cacheIdString, httpReqBuilder, App.get().getTime());
                dataSrc.loadFromServer(mResp, false);

                finalizeQueryRequest(dataSrc);
            }
        };
        TMGSManager.get().getExecutor().execute(runnable);
    }

    /**
     * Same flow as execute, but without its own event post. Because the body goes through
     * processJson, the new page is merged after the items already held.
     */
    public void loadNextSubset()
    {
        if(mHttpReq != null) {
            return;
        }

        setLatestQueryByType(this);

        Runnable runnable = new Runnable() {
            @Override
            public void run()
            {
                String targetUrl = TMGSManager.get().getApiUrl(mType);
                if(targetUrl == null)
                    return;

                if(!isCurrentQuery(TMGSQuery.this))
                {
                    return;
                }

                P4PHttp.RequestBuilder httpReqBuilder = App.get().p4pHttp().POST(targetUrl);
                mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                httpReqBuilder.postParams(mReqPostParams)
                        .processResponseWith(TMGSQuery.this);
                mHttpReq = httpReqBuilder.build();
                mHttpReq.execSync();

                finalizeQueryRequest();
            }
        };
        TMGSManager.get().getExecutor().execute(runnable);
    }

    /**
     * Runs on the caller's thread and registers the query as latest even when no URL is
     * configured. The page size and accessible ids it writes stay in the shared parameter map, so
     * later requests of this query keep them.
     */
    public void loadNextSubsetSync(int numItemsPerPage, int accessibleDocumentsIds)
    {
        String targetUrl = TMGSManager.get().getApiUrl(mType);

        setLatestQueryByType(this);

        if(targetUrl == null)
        {
            return;
        }

        if(!isCurrentQuery(TMGSQuery.this))
        {
            return;
        }

        P4PHttp.RequestBuilder httpReqBuilder = App.get().p4pHttp().POST(targetUrl);
        mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
        mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(numItemsPerPage));
        mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(accessibleDocumentsIds));
        httpReqBuilder.postParams(mReqPostParams)
                .processResponseWith(TMGSQuery.this);
        mHttpReq = httpReqBuilder.build();
        mHttpReq.execSync();

        finalizeQueryRequest();
    }

    /* Methods that receive data during request download */
    @Override
    public void processJson(JsonReader jReader)
    {
        // Each body is parsed into a fresh type-specific response. The first page becomes mResp
        // and later pages are merged after it. A parse failure leaves mResp unchanged, while
        // success is still judged by the HTTP response in finalizeQueryRequest.
        Response r = createResponse();
        try
        {
            r.parse(jReader);
            if(this.mResp == null)
            {
                this.mResp = r;
            }
            else
            {
                this.mResp = r.merge(this.mResp);
            }
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * A P4PHttp_asyncReqDone event matches by identity with the running request. A data-source
     * event goes to the other finalizer, which filters on its own. Always returns true.
     */
    @Override
    public boolean uiEvent(String evName, Object data)
    {
        if(data == mHttpReq)
        {
            finalizeQueryRequest();
        }
        else if(evName.equals("evP4PDataSourceLoaded"))
        {
            finalizeQueryRequest((P4PDataSource<TMGSQuery.Response>) data);
        }
        return true;
    }

    /**
     * Requires mHttpReq to be set. The success flag and the page increment depend only on the last
     * HTTP response, not on whether the body parsed.
     */
    protected void finalizeQueryRequest()
    {
        if(mHttpReq.getLastResponse().success())
        {
            this.mSuccess = true;
            this.mNextResultsPageIdx++;          /* prepare next result page index */
        }

        /* release the request object so a following request may start */
        mHttpReq = null;
        /* notify listeners that we received a result set */
        EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
    }

    /* specialized response objects for other data from topic monitor interface */
    class TopicFoldersResponse extends Response
    {
        @Override
        public void parse(JsonReader jReader) throws IOException
        {
            parseFolders(jReader);
        }
    }

    /**
     * Reads only the top-level numFound value into mTotalResults. Every other key is skipped.
     */
    class NewHitsCountResponse extends Response
    {
        @Override
        public void parse(JsonReader jReader) throws IOException
        {
            jReader.beginObject();
            while (jReader.hasNext())
            {
                String name = jReader.nextName();
                if(name.equals(K_TOTAL_NUM_FOUND))
                {
                    this.mTotalResults = jReader.nextInt();
                }
                else
                {
                    jReader.skipValue();
                }
            }
            jReader.endObject();
        }
    }
}

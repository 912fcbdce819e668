/*
 * Keeps the interactive objects (crosswords) found on the open PDF's pages: it loads them from
 * per-page JSON files or detects them in a page bitmap, and it saves their edited state. One
 * instance exists per PDF directory, and get() builds a new one when the reader's directory
 * changes. All loading and saving run as tasks on a single-thread executor, so they run one at a
 * time in the order they were queued. A finished load puts an InteractivePage into mCache, applies
 * any saved per-object state, then posts EV_INTERACTIVE_PAGE_LOADED; drawing and hit tests go
 * through InteractivePage.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.v1.CrosswordDetectorImplV1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InteractiveObjectsManager implements PdfTileListener {
    public final static String TAG = "Interactive";

    public static final String INTERACTIVE_OBJECTS_FILE_NAME = "interactiveObjects.json";
    public static final String EV_INTERACTIVE_PAGE_LOADED = "interactiveObjsLoadedForPage";
    public static final String INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME = "interactiveObjectsState";
    public static final String INTERACTIVE_OBJECTS_DATA_DIR_NAME = "interactiveObjects";

    protected File mPdfDir;
    protected int mIssueId;
    protected File mIODataDir;
    protected File mIOStateDataDir;
    protected InteractiveObjectsRenderer mRenderer;
    protected DbgRenderer mDbgRenderer;
    /**
     * Loaded pages keyed by zero-based raw page index; a missing entry means the page has not been
     * loaded yet.
     */
    protected SparseArray<InteractivePage> mCache;
    /**
     * The same object lists keyed by one-based page number; after each detection the whole map is
     * written to INTERACTIVE_OBJECTS_FILE_NAME.
     */
    protected HashMap<Integer, List<InteractiveObject>> mCacheForSave;
    protected ExecutorService mExecutor = null;
    protected boolean mDbgEnabled = false;
    /**
     * Types that are absent from the map count as not highlighted.
     */
    protected HashMap<InteractiveObject.TYPE, Boolean> mHighlightObjectsByType = new HashMap<>();
    /**
     * The cell being edited; when editing moves to another crossword or to null, the previous
     * crossword's state is saved.
     */
    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;

    protected InteractiveObjectFactory mIOFactory;

    private static InteractiveObjectsManager mSingleton;

    /**
     * Returns a row-major [height][width] grid of values from 0 to 255, each the integer mean of
     * the pixel's three lowest color bytes; because all three are summed, channel order does not
     * change the result, e.g. bytes 30, 60 and 90 give 60.
     */
    public static int[][] bitmapToGrayscale(Bitmap bitmap) {

        int[][] out = new int[bitmap.getHeight()][bitmap.getWidth()];
        for (int row = 0; row < out.length; row++) {
            for (int col = 0; col < out[row].length; col++) {
                int pixel = bitmap.getPixel(col, row);
                int r = (pixel >> 0) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = (pixel >> 16) & 0xff;
                int gray = (r + g + b) / 3;
                out[row][col] = gray & 0xff;
            }
        }
        return out;
    }

    /**
     * A fresh instance, with new caches and a new executor, is built on the first call and
     * whenever PdfReaderActivity reports a different PDF directory; otherwise the existing
     * instance, with its cache and queued work, is returned.
     */
    public static synchronized InteractiveObjectsManager get() {
        if (mSingleton == null || !PdfReaderActivity.get().getPdfDir().equals(mSingleton.mPdfDir)) {
            mSingleton = new InteractiveObjectsManager();
            mSingleton.mExecutor = Executors.newSingleThreadExecutor();
            final File ioPdfDir = PdfReaderActivity.get().getPdfDir();
            mSingleton.mPdfDir = ioPdfDir;
            mSingleton.mIssueId = PdfReaderActivity.get().getPdfIssueId();
            mSingleton.mIODataDir = new File(ioPdfDir, INTERACTIVE_OBJECTS_DATA_DIR_NAME);

            // State files live under the app's base storage directory rather than the PDF
            // directory; getSaveStateFile creates that folder when it is first needed.
            final File baseStorageDir = App.get().getBaseStorageDir();
            mSingleton.mIOStateDataDir = new File(baseStorageDir, INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME);

            if(!mSingleton.mIODataDir.exists())
                mSingleton.mIODataDir.mkdir();

            final DetectionParams defaultIOParams = DetectionParams.defaults();
            mSingleton.mIOFactory = new InteractiveObjectFactory(
                    new InteractiveObjectDetector[]{new CrosswordDetectorImplV1(defaultIOParams)}
            );
            mSingleton.mCache = new SparseArray<>();
            mSingleton.mCacheForSave = new HashMap<>();
            mSingleton.mDbgRenderer = new DbgRenderer();
            mSingleton.mRenderer = new InteractiveObjectsRenderer(App.get());

        }
        return mSingleton;
    }

    /**
     * The name joins the object's hash string, the issue id and the one-based page number, e.g.
     * issue 42, raw page 0 gives "<hash>-42-1.json". The object's owner must be an
     * InteractivePage, which InteractivePage's constructor sets.
     */
    private File getSaveStateFile(InteractiveObject object) {
        final InteractivePage owner = (InteractivePage) object.getOwner();
        final StringBuilder sb = new StringBuilder(object.getHashString())
            .append('-').append(owner.issueId).append('-').append(owner.rawPageIdx + 1)
            .append(".json");
        if (!mIOStateDataDir.exists() || !mIOStateDataDir.isDirectory())
            mIOStateDataDir.mkdirs();
        return new File(mIOStateDataDir, sb.toString());
    }

    /**
     * Named by one-based page number, so raw index 4 gives "5.json".
     */
    protected File getFileForPage(int rawPageIdx) {
        return new File(mIODataDir, ((rawPageIdx + 1) + ".json"));
    }

    /**
     * Returns the cached page or null. On a miss it queues a load with no bitmap, which can only
     * read an existing page file, so a page that was never processed stays null until
     * processPageImage supplies an image; completion is announced through
     * EV_INTERACTIVE_PAGE_LOADED.
     */
    public InteractivePage getInteractivePage(int rawPageIdx) {
        InteractivePage ipage = null;
        if (null != mCache)
            ipage = mCache.get(rawPageIdx);

        if (ipage == null) {
            final InteractiveObjectsLoadTask loadTask = new InteractiveObjectsLoadTask(null, rawPageIdx);
            mExecutor.execute(loadTask);
        }
        return ipage;
    }

    public boolean isDebugEnabled() {
        return this.mDbgEnabled;
    }

    public boolean isIOTypeHighlighted(InteractiveObject.TYPE type) {
        if (mHighlightObjectsByType.containsKey(type))
            return mHighlightObjectsByType.get(type);
        else
            return false;
    }

    /**
     * Saves the previous cell's crossword first when editing ends (null cell) or moves to a
     * different crossword; moving within one crossword saves nothing. The renderer gets its own
     * copy of the cell and arrow for drawing.
     */
    public void markEditedCell(Crossword.Cell cell, Crossword.WORD_DIRECTION directionArrow) {
        if (null != mCurrEditedCell
                && (cell == null || mCurrEditedCell.getParentCrossword() != cell.getParentCrossword())) {
            this.saveInteractiveObjectState(mCurrEditedCell.getParentCrossword());
        }
        this.mCurrEditedCell = cell;
        this.mCurrEditDirectionChangeArrow = directionArrow;
        mRenderer.markEditedCell(cell, directionArrow);
    }

    @Override
    public void onTileAvailable(PdfTileManager.Tile t, boolean forTilePresenceCheck) {
    }

    /**
     * Acts only while the page is not cached: it shows a toast via runOnUiThread and queues a load
     * that tries the page file before running detection on the bitmap.
     */
    public void processPageImage(Bitmap b, int rawPageIdx) {
        boolean mustHandle = (mCache.get(rawPageIdx) == null);
        if (mustHandle) {
            PdfReaderActivity.get().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PdfReaderActivity.get(),
                            "WAIT - detecting/loading interactive objects...",
                            Toast.LENGTH_LONG).show();
                }
            });
            mExecutor.execute(new InteractiveObjectsLoadTask(b, rawPageIdx));
        }
    }

    protected void saveInteractiveObjectState(InteractiveObject iobj) {
        final InteractiveObjectStateSaveTask stask = new InteractiveObjectStateSaveTask(iobj);
        mExecutor.execute(stask);
    }

    protected void saveInteractivePageState(InteractivePage iPage) {
        final InteractivePageStateSaveTask stask = new InteractivePageStateSaveTask(iPage, false);
        mExecutor.execute(stask);
    }

    /**
     * If a cell is being edited, queues a save of every object on its page that then ends the
     * process with System.exit(0), and returns true; otherwise nothing is queued and it returns
     * false.
     */
    public boolean saveOnExit() {

        if (null != mCurrEditedCell) {
            final InteractivePage iPage = (InteractivePage) mCurrEditedCell.getParentCrossword().getOwner();
            final InteractivePageStateSaveTask stask = new InteractivePageStateSaveTask(iPage, true);
            this.mExecutor.execute(stask);
            return true;
        } else {
            return false;
        }

    }

    public void setDebugEnabled(boolean enabled) {
        this.mDbgEnabled = enabled;
    }

    public void setIOTypeHighlighted(InteractiveObject.TYPE type, boolean enabled) {
        mHighlightObjectsByType.put(type, enabled);
    }

    /**
     * Loads one page's objects, from its JSON file first, otherwise by detection on mBitmap when a
     * bitmap was given; with neither, it does nothing and the page stays uncached.
     */
    public class InteractiveObjectsLoadTask implements Runnable {
        protected Bitmap mBitmap;
        protected int mRawPageIdx;

        public InteractiveObjectsLoadTask(Bitmap bitmap, int rawPageIdx) {
            mBitmap = bitmap;
            mRawPageIdx = rawPageIdx;
        }

        /**
         * Caches the page under mCache's lock and, when asked, writes the detection result to the
         * page file and the combined file. It then applies each object's saved state before
         * posting the loaded event, so listeners see restored content.
         */
        private void finalizeWithObjects(List<InteractiveObject> objs,
                                         boolean performSave) {
            final InteractivePage pg = new InteractivePage(mIssueId, mRawPageIdx, objs);

            synchronized (mCache) {
                mCache.put(mRawPageIdx, pg);
                // The combined map uses one-based page numbers, matching the per-page file names.
                mCacheForSave.put(pg.rawPageIdx + 1, pg.objects);
            }

            if (performSave) {
                InteractiveObjectIO.saveObjectsToJsonFile(getFileForPage(mRawPageIdx), objs);
                InteractiveObjectIO.saveInteractiveObjects(new File(mIODataDir, INTERACTIVE_OBJECTS_FILE_NAME), mCacheForSave);
            }

            // load saved state after objects
            for (int i = 0; i < objs.size(); i++) {
                InteractiveObject interactiveObject = objs.get(i);
                final File stateFile = InteractiveObjectsManager.this.getSaveStateFile(interactiveObject);
                // Objects without a readable state file keep the state they were detected or
                // loaded with.
                if (stateFile.exists() && stateFile.canRead()) {
                    interactiveObject.stateFromJson(InteractiveObjectIO.loadJsonFile(stateFile));
                }
            }

            this.mBitmap = null;
            EV.post(EV_INTERACTIVE_PAGE_LOADED, pg);
        }

        public void run() {
            try {
                final File f = getFileForPage(mRawPageIdx);
                // A file that fails to parse (null result) is deleted so detection can write it
                // again; if no bitmap was given, the page stays unloaded.
                if (f.exists()) {
                    List<InteractiveObject> objs = InteractiveObjectIO.loadObjectsFromFile(f, mIOFactory);
                    if (null != objs) {
                        finalizeWithObjects(objs, false);
                        return;
                    } else
                        f.delete();
                }

                if (null != mBitmap) {
                    int[][] gsval = bitmapToGrayscale(mBitmap);
                    // The bitmap reference is dropped before detection, since only the grayscale
                    // grid is needed from here on.
                    mBitmap = null;
                    List<InteractiveObject> objs = mIOFactory.detectObjects(gsval);

                    finalizeWithObjects(objs, true);
                }

            } catch (Throwable t) {
                // Any failure in loading, detection or IO is only logged, and the task ends.
                Log.e(TAG, "InteractiveObjectsLoadTask.run()", t);
            }
        }

    }

    /**
     * Writes the state of every object on a page; with mIsSaveOnExit it then ends the process,
     * even if a save threw, because the exit check sits outside the try.
     */
    public class InteractivePageStateSaveTask implements Runnable {
        protected InteractivePage mIPage;
        protected boolean mIsSaveOnExit;

        public InteractivePageStateSaveTask(InteractivePage iPage, boolean isSaveOnExit) {
            this.mIPage = iPage;
            this.mIsSaveOnExit = isSaveOnExit;
        }

        public void run() {
            try {
                for (int i = 0; i < mIPage.objects.size(); i++) {
                    final InteractiveObject iobj = mIPage.objects.get(i);
                    final File file = getSaveStateFile(iobj);
                    InteractiveObjectIO.saveObjectStateToJsonFile(file, iobj);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (this.mIsSaveOnExit) {
                System.exit(0);
            }
        }

    }

    /**
     * Writes each given object's state to its own file from getSaveStateFile.
     */
    public class InteractiveObjectStateSaveTask implements Runnable {
        protected InteractiveObject[] mIObjs;

        public InteractiveObjectStateSaveTask(InteractiveObject... objs) {
            this.mIObjs = objs;
        }

        public void run() {
            try {
                for (int i = 0; i < mIObjs.length; i++) {
                    final InteractiveObject iobj = mIObjs[i];
                    final File file = getSaveStateFile(iobj);
                    InteractiveObjectIO.saveObjectStateToJsonFile(file, iobj);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }

    /**
     * Sets itself as the owner of each object, which getSaveStateFile and saveOnExit rely on when
     * they cast the owner back.
     */
    public class InteractivePage {
        public final int issueId;
        public final int rawPageIdx;
        public final List<InteractiveObject> objects;

        protected InteractivePage(int issueId, int rawPageIdx, List<InteractiveObject> objects) {
            this.issueId = issueId;
            this.rawPageIdx = rawPageIdx;
            this.objects = objects;
            for (InteractiveObject obj : objects) {
                obj.setOwner(this);
            }
        }

        /**
         * The debug overlay is drawn first, so normal rendering lands on top of it.
         */
        public void draw(
                Canvas c,
                PdfView v,
                boolean selectionOnly,
                boolean interactionOnly,
                boolean setupScale) {

            if (mDbgEnabled)
                mDbgRenderer.drawObjects(c, objects);

            mRenderer.drawObjects(c, objects);
        }

        /**
         * Returns only the crossword objects that contain the point, in list order; other types
         * are skipped even when hit, and the list is empty when nothing matches.
         */
        public List<InteractiveObject> objectsAtScaledCoords(float x, float y, boolean d) {
            List<InteractiveObject> result = new ArrayList<>();
            for (InteractiveObject obj : objects) {
                if (obj.containsScaledCoords(x, y, d)) {
                    if (obj.getType() == InteractiveObject.TYPE.CROSSWORD)
                        result.add(obj);

                }
            }
            return result;
        }

        /**
         * Passes the scale fraction to each object so that its scaled coordinates follow the
         * current zoom.
         */
        public void setupScale(int scaleNum, int scaleDenom) {
            for (InteractiveObject obj : objects) {
                obj.setupScale(scaleNum, scaleDenom);
            }
        }
    }
}

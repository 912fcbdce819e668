/*
 * Refreshes article-view HTML templates on a plain background thread. It first waits up to
 * C.WAIT_FOR_CONNECTION_SECONDS for a network, then updates the main template named in MainJSON,
 * then one template per group that has both a zip URL and a modified date. A template directory is
 * downloaded again when its lastModified is older than the server timestamp. On success, the
 * directory's lastModified is set to that timestamp so the next run treats it as current. On
 * failure while the network is still up, the directory is deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdateTask extends Thread {
    public static final String TAG = "AvHtmlTemplateUpdateTask";
    /**
     * Filled during run with only the groups that carry both a template URL and a modified date.
     */
    List<GroupTemplate> templates = new ArrayList<GroupTemplate>();
    List<PdfGroup> groups;

    public AvHtmlTemplateUpdateTask(List<PdfGroup> groups) {
        this.groups = groups;
    }

    public AvHtmlTemplateUpdateTask(PdfGroup group) {

        // A single group is wrapped in a one-element list so run handles both constructors the
        // same way.
        this.groups = new ArrayList<>(1);
        this.groups.add(group);
    }

    @Override
    public void run() {
        // Polls once a second; for example, with a value of 30 it waits at most about 30 seconds
        // before giving up.
        int q = C.WAIT_FOR_CONNECTION_SECONDS;

        while (q > 0 && !Settings.hasNetwork()) {
            try {
                Thread.sleep(1000);
            } catch (Throwable t) {
            }
            q--;
        }

        // Checked again because the loop also ends when the count runs out without a network.
        if (!Settings.hasNetwork()) {
            Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
            return;
        }

            try {
                if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
                    MainJSON main = App.get().getState().getMainJSON();
                    if (main.getAvHtmlTemplateZipUrl() != null) {
                        File templateDir = PdfReader.getArticleViewHtmlTemplateDir();
                        // Example: the directory is stamped 1000 and the server says 2000, so it
                        // is downloaded; after success it is stamped 2000, so on the next run 2000
                        // < 2000 is false and the download is skipped.
                        if (templateDir.lastModified() < main.getAvHtmlTemplateModifiedTimestamp()) {
                            if (FilesUtil.downloadAndUnpackZipFileSync(main.getAvHtmlTemplateZipUrl(), templateDir, true)) {
                                templateDir.setLastModified(main.getAvHtmlTemplateModifiedTimestamp());
                            } else if (Settings.hasNetwork()) {
                                FilesUtil.deleteDir(templateDir);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error processing Main AvHtmlTemplate", t);
            }

            for (PdfGroup group : groups) {
                // Groups missing either value are skipped, since isOutdated reads the modified
                // date and the download needs the URL.
                if (group.getAvTemplateUrl() != null && group.getAvTemplateModified() != null) {
                    templates.add(new GroupTemplate(group));
                }
            }

            for (GroupTemplate template : templates) {
                try {
                    if (template.isOutdated()) {
                        if (FilesUtil.downloadAndUnpackZipFileSync(template.zipUrl, template.targetDir, true)) {
                            template.targetDir.setLastModified(template.modifiedDate.getTime());
                            Log.i(TAG, "Downloaded AvHtmlTemplate for " + template.groupName);
                        } else {
                            Log.e(TAG, "Error downloading AvHtmlTemplate for " + template.groupName);
                            if (Settings.hasNetwork()) {
                                FilesUtil.deleteDir(template.targetDir);
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error processing AvHtmlTemplate for " + template.groupName, t);
                }
            }
    }

    class GroupTemplate {
        String groupName;
        Date modifiedDate;
        String zipUrl;
        File targetDir;
        public GroupTemplate(PdfGroup group) {
            this.groupName = group.getName();
            this.modifiedDate = group.getAvTemplateModified();
            this.zipUrl = group.getAvTemplateUrl();
            // Each group gets its own template directory, keyed by its group id.
            this.targetDir = PdfReader.getArticleViewHtmlTemplateDir(group.getGroupId());
        }

        /**
         * A directory that does not exist reports lastModified 0, so it counts as outdated for any
         * positive modified time.
         */
        public boolean isOutdated() {
            return targetDir.lastModified() < modifiedDate.getTime();
        }
    }
}

package de.sollazo.weekliwebwidgets.services;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Brochure document data class. Stored by {@link WISProductServices} in the offline index.json.
 */
public class WISBrochureDocument {

    /**
     * Page of the document: image url and the local copy of the image.
     */
    public static class Pages {
        private int pageNum;
        private String url;
        private String fileName;
        private String imageLocal;

        public String getFileName() {
            return fileName;
        }
        public String getImageLocal() {
            return imageLocal;
        }
        public int getPageNum() {
            return pageNum;
        }
        public String getUrl() {
            return url;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setImageLocal(String imageLocal) {
            this.imageLocal = imageLocal;
        }
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * JSON text of the page, used when the page list is put into the offline document JSON.
         */
        @Override
        public String toString() {
            JSONObject json = new JSONObject();
            try {
                json.put("page", pageNum);
                json.put("url", url);
                json.put("fileName", fileName);
                json.put("imageLocal", imageLocal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }

    /**
     * Resource of the document (scripts, styles, ...) and its local copy.
     */
    public static class Resources {
        private String url;
        private String fileName;
        private String urlLocal;

        public String getFileName() {
            return fileName;
        }
        public String getUrl() {
            return url;
        }
        public String getUrlLocal() {
            return urlLocal;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public void setUrlLocal(String urlLocal) {
            this.urlLocal = urlLocal;
        }
    }

    private int id;
    private int documentType;
    private String title;
    private String validFrom;
    private String validTo;
    private String onlineFrom;
    private String onlineTo;
    private int numberOfPages;
    private String distributorName;
    private String coverImageURL;
    private String html;
    private String htmlLocation;
    private ArrayList<Pages> pages = new ArrayList<>();
    private ArrayList<Resources> resources = new ArrayList<>();

    public String getCoverImageURL() {
        return coverImageURL;
    }
    public String getDistributorName() {
        return distributorName;
    }
    public int getDocumentType() {
        return documentType;
    }
    public String getHtml() {
        return html;
    }
    public String getHtmlLocation() {
        return htmlLocation;
    }
    public int getId() {
        return id;
    }
    public int getNumberOfPages() {
        return numberOfPages;
    }
    public String getOnlineFrom() {
        return onlineFrom;
    }
    public String getOnlineTo() {
        return onlineTo;
    }
    public ArrayList<Pages> getPages() {
        return pages;
    }
    public ArrayList<Resources> getResources() {
        return resources;
    }
    public String getTitle() {
        return title;
    }
    public String getValidFrom() {
        return validFrom;
    }
    public String getValidTo() {
        return validTo;
    }
    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }
    public void setDistributorName(String distributorName) {
        this.distributorName = distributorName;
    }
    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }
    public void setHtml(String html) {
        this.html = html;
    }
    public void setHtmlLocation(String htmlLocation) {
        this.htmlLocation = htmlLocation;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }
    public void setOnlineFrom(String onlineFrom) {
        this.onlineFrom = onlineFrom;
    }
    public void setOnlineTo(String onlineTo) {
        this.onlineTo = onlineTo;
    }
    public void setPages(ArrayList<Pages> pages) {
        this.pages = pages;
    }
    public void setResources(ArrayList<Resources> resources) {
        this.resources = resources;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }
    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
}

/*
 * Keeps offline copies of brochure and publication documents under the app's files directory, and
 * adds helpers for opening URLs, checking connectivity and building widget or kiosk URLs. A JSON
 * response is parsed into a document object by setBrochureDocument or setPublicationDocument.
 * saveGetNewProduct then writes the document's html to index.html in a folder named by its id,
 * which has Pages and Resources subfolders, and records the document in index.json, a map keyed by
 * id. getProductDocument reads that map back; deleteProduct, getJsonDocument, offlineDocument and
 * saveGetNewProduct all start from it. Save and delete each read the whole index, change one entry
 * and write the whole map back, so index.json is the state they share. getUrls turns a saved
 * document's page and resource URLs into download jobs aimed at the same folders whose paths the
 * parser recorded.
 */
package de.sollazo.weekliwebwidgets.services;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method shown is static and reads none of the instance fields below; those fields only
 * carry per-product settings for code that extends or holds this class.
 */
public class WISProductServices {

    private static final String LOG = WISProductServices.class.getSimpleName();

    /**
     * getProductURL compares its widgetOrKiosk argument against these two values. Any other int
     * matches neither case and yields an empty URL.
     */
    protected static final int WIDGET = 1;
    protected static final int KIOSK = 2;

    /**
     * Subfolder and file names inside each document's folder. The parser and getUrls both build
     * paths from them, so the recorded local paths and the download targets point at the same
     * place.
     */
    private static final String RESOURCES_DIR = "Resources";
    private static final String IMAGES_DIR = "Pages";
    private static final String HTML_FILE = "index.html";

    protected Activity activity;

    protected WISDefinitions.ProductType productType;
    protected WebView webView;

    protected String region;
    protected String config;
    protected String slot;
    protected String queryStringAttr;

    /**
     * Returns <filesDir>/sollazo/brochure or <filesDir>/sollazo/publication. For example, a
     * filesDir of /data/user/0/app/files gives /data/user/0/app/files/sollazo/brochure. For any
     * other product type, dir stays null, and string concatenation turns the path's last segment
     * into "null".
     */
    public static String getProductDir(@NonNull Context context,		@NonNull WISDefinitions.ProductType productType) {

        String dir = null;

        switch (productType) {
            case WISProductTypeBrochure:
                dir = "brochure";
                break;
            case WISProductTypePublication:
                dir = "publication";
                break;
            default:
                break;
        }

        return context.getFilesDir().getPath() + "/sollazo/" + dir;

    }

    /**
     * The four extra keys are the contract with WISWebDocumentActivity, which must read the same
     * names. Here productType is passed as an int, not as the enum used elsewhere in this class.
     */
    public static void startWebDocumentActivity(@NonNull Activity mActivity, @NonNull String url, int identifier, int productType, WISDocumentBrowserConf browserConf) {

        Intent intent = new Intent(mActivity, WISWebDocumentActivity.class);

        intent.putExtra("brochureUrlTag", url);
        intent.putExtra("identifierTag", identifier);
        intent.putExtra("productTypeTag", productType);
        intent.putExtra("documentBrowserConf", browserConf);

        mActivity.startActivity(intent);

    }

    /**
     * Delegates to the platform check. It looks only at the URL's form, not at whether the address
     * can be reached.
     */
    public static boolean isValidUrl(@NonNull String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Opens the URL in a Custom Tab built with default settings, so the page stays in an in-app
     * browser surface instead of switching apps.
     */
    public static void openInternalWebBrowser(@NonNull Activity mActivity, @NonNull String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(mActivity, Uri.parse(url));

    }

    /**
     * ACTION_VIEW hands the URL to whichever app resolves it. startActivity throws
     * ActivityNotFoundException if no installed app can handle the URI.
     */
    public static void openExternalWebBrowser(@NonNull Activity mActivity, @NonNull String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(intent);

    }

    /**
     * A null context returns true, so callers without a context are treated as online. Otherwise
     * every network is scanned, and only networks whose type name is WIFI or MOBILE, compared
     * case-insensitively and currently connected, count. Any other network type never makes this
     * return true.
     */
    public static boolean isInternetOn(Context context) {

        if (context == null) {
            return true;
        } else {

            // get Connectivity Manager object to check connection
            ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifiConnected = false;
            boolean mobileConnected = false;
            for (NetworkInfo info : connec.getAllNetworkInfo()) {
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifiConnected = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobileConnected = true;
                }
            }
            return wifiConnected || mobileConnected;

        }
    }

    /**
     * Returns null for a null path or a file that does not exist. Otherwise it reads the whole
     * file into memory in 8 KB chunks. FileNotFoundException can still escape if the file exists
     * but cannot be opened.
     */
    public static String base64(String imageLocalPath) throws FileNotFoundException {
        if (imageLocalPath == null) {
            return null;
        }
        File f = new File(imageLocalPath);
        if (!f.exists()) {
            return null;
        }
        FileInputStream fis = new FileInputStream(imageLocalPath);
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            while ((bytesRead = fis.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Base64.DEFAULT inserts line breaks into the output, so a caller embedding the result in
        // a single line must strip or tolerate them.
        return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Builds the JSON handed out by getJsonDocument. A null document, or a product type other than
     * brochure or publication, yields an empty object. Only brochures carry validFrom and validTo.
     * The pages list goes through Gson to a string and then into a JSONArray, so its keys are
     * Gson's field names for the Pages class.
     */
    private static JSONObject convertToJson(Object pages, WISDefinitions.ProductType productType) throws JSONException {

        JSONObject json = new JSONObject();

        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = ((WISBrochureDocument) pages);

                if (brochureDocument != null) {
                    json.put("id", brochureDocument.getId());
                    json.put("documentType", brochureDocument.getDocumentType());
                    json.put("title", brochureDocument.getTitle());
                    json.put("validFrom", brochureDocument.getValidFrom());
                    json.put("validTo", brochureDocument.getValidTo());
                    json.put("onlineFrom", brochureDocument.getOnlineFrom());
                    json.put("onlineTo", brochureDocument.getOnlineTo());
                    json.put("numberOfPages", brochureDocument.getNumberOfPages());
                    json.put("distributorName", brochureDocument.getDistributorName());
                    json.put("coverImageURL", brochureDocument.getCoverImageURL());

                    ArrayList<WISBrochureDocument.Pages> list = brochureDocument.getPages();

                    // If getPages() is null, Gson writes "null", and the JSONArray constructor
                    // throws JSONException. getJsonDocument then catches that and returns null.
                    json.put("pages", new JSONArray(new Gson().toJson(list)));

                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publicationDocument = ((WISPublicationDocument) pages);

                if (publicationDocument != null) {
                    json.put("id", publicationDocument.getId());
                    json.put("documentType", publicationDocument.getDocumentType());
                    json.put("title", publicationDocument.getTitle());
                    json.put("onlineFrom", publicationDocument.getOnlineFrom());
                    json.put("onlineTo", publicationDocument.getOnlineTo());
                    json.put("numberOfPages", publicationDocument.getNumberOfPages());
                    json.put("distributorName", publicationDocument.getDistributorName());
                    json.put("coverImageURL", publicationDocument.getCoverImageURL());

                    ArrayList<WISPublicationDocument.Pages> list = publicationDocument.getPages();

                    json.put("pages", new JSONArray(new Gson().toJson(list)));

                }
                break;
            default:
                break;
        }

        return json;

    }

    /**
     * mkdirs also creates missing parents, so one call on .../42/Pages creates .../42 as well. A
     * failure is only logged under the product's tag; callers are not told and carry on.
     */
    private static void createDir(String outputDirectory, WISDefinitions.ProductType productType) {

        File dir = new File(outputDirectory);

        if (!dir.exists()) {
            boolean mkdir = dir.mkdirs();
            if (!mkdir) {
                switch (productType) {
                    case WISProductTypeBrochure:
                        Log.e("WISBrochureProduct", "Directory: " + outputDirectory + " was not created.");
                        break;
                    case WISProductTypePublication:
                        Log.e("WISPublicationProduct", "Directory: " + outputDirectory + " was not created.");
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Parses the response, creates <productDir>/<id>/Pages and /Resources, and writes index.html.
     * Only if that write succeeds does the document enter the index. An existing entry with the
     * same id is replaced. For example, a brochure with id 42 ends up at
     * .../sollazo/brochure/42/index.html and is stored under key 42.
     */
    public static Object saveGetNewProduct(@NonNull Context context, @NonNull WISDefinitions.ProductType productType, @NonNull String jsonResponse) {

        // The index is loaded before parsing, so the write at the end always starts from the
        // current file contents.
        HashMap<Integer, Object> pages = getProductDocument(context, productType);

        // On any failure a bare Object is returned instead of null, so callers must test the
        // returned type rather than compare it with null.
        Object product = new Object();

        switch (productType) {

            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = setBrochureDocument(context, productType, jsonResponse);

                if (brochureDocument != null) {

                    String outputDirectory = getProductDir(context, productType) + "/" + brochureDocument.getId();

                    createDir(outputDirectory + "/" + IMAGES_DIR, productType);
                    createDir(outputDirectory + "/" + RESOURCES_DIR, productType);

                    if (saveStringToHtmlFile(outputDirectory, HTML_FILE, brochureDocument.getHtml())) {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");
                        // Blanking the html after it is on disk keeps the markup out of
                        // index.json. The page is later loaded from htmlLocation instead.
                        brochureDocument.setHtml("");
                        pages.put(brochureDocument.getId(), brochureDocument);
                        product = brochureDocument;
                    } else {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    }
                }

                break;
            case WISProductTypePublication:
                WISPublicationDocument publicationDocument = setPublicationDocument(context, productType, jsonResponse);

                if (publicationDocument != null) {
                    String outputDirectory = getProductDir(context, productType) + "/" + publicationDocument.getId();
                    createDir(outputDirectory + "/" + IMAGES_DIR, productType);
                    createDir(outputDirectory + "/" + RESOURCES_DIR, productType);

                    // The publication branch logs under the WISBrochureProduct tag, so filtering
                    // logs by WISPublicationProduct will not show these two messages.
                    if (saveStringToHtmlFile(outputDirectory, HTML_FILE, publicationDocument.getHtml())) {
                        Log.i("WISBrochureProduct", "index.html was successfully created.");
                        publicationDocument.setHtml("");

                        pages.put(publicationDocument.getId(), publicationDocument);
                        product = publicationDocument;
                    } else {
                        Log.e("WISBrochureProduct", "index.html was not created.");
                    }
                }
                break;

            default:
                break;
        }

        // The map is written back even when parsing or the html write failed. In that case the
        // existing entries are simply rewritten unchanged.
        String response = new Gson().toJson(pages);
        WISJsonServices.saveData(response, getProductDir(context, productType) + "/index.json");

        return product;

    }

    /**
     * Creates or overwrites the file. Text is encoded with the platform default charset via
     * getBytes(). Returns true only when open, write and close all succeed, and false after
     * printing any IOException.
     */
    private static boolean saveStringToHtmlFile(String outputDirectory, String fileName, String textToSave) {


        File file = new File(outputDirectory, fileName);

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            fos.write(textToSave.getBytes());
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks the document up by identifier and deletes the folder named by that document's stored
     * id. saveGetNewProduct stores each document under its own id, so the two match. If the
     * identifier is not in the index, no folder is touched, the remove does nothing, and the
     * unchanged map is still rewritten.
     */
    public static void deleteProduct(@NonNull Context context, @NonNull WISDefinitions.ProductType productType, int identifier) {

        HashMap<Integer, Object> list = getProductDocument(context, productType);

        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = (WISBrochureDocument) list.get(identifier);
                if (brochureDocument != null) {
                    WISFilesDownloader.deleteDirectory(getProductDir(context, productType) + "/" + brochureDocument.getId());
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publicationDocument = (WISPublicationDocument) list.get(identifier);
                if (publicationDocument != null) {
                    WISFilesDownloader.deleteDirectory(getProductDir(context, productType) + "/" + publicationDocument.getId());
                }
                break;
            default:
                break;
        }

        // remove(Object) is chosen here because the int is autoboxed to an Integer key, matching
        // how Gson restores keys as Integer.
        list.remove(identifier);
        String json = new Gson().toJson(list);
        WISJsonServices.saveData(json, getProductDir(context, productType) + "/" + "index.json");

    }

    /**
     * Required keys are id, title, validFrom, validTo, onlineFrom, onlineTo, numberOfPages,
     * distributorName, coverImageURL, html, pages and resources. documentType is optional and is
     * skipped when absent or null. Any missing required key throws JSONException, and the whole
     * method returns null.
     */
    private static WISBrochureDocument setBrochureDocument(Context context, WISDefinitions.ProductType productType, String jsonResponse) {
        JSONObject jsonObj;
        WISBrochureDocument brochureDocument;
        try {
            jsonObj = new JSONObject(jsonResponse);
            brochureDocument = new WISBrochureDocument();
            brochureDocument.setId(jsonObj.getInt("id"));

            if (jsonObj.has("documentType") && !jsonObj.isNull("documentType")) {
                brochureDocument.setDocumentType(jsonObj.getInt("documentType"));
            }
            brochureDocument.setTitle(jsonObj.getString("title"));
            brochureDocument.setValidFrom(jsonObj.getString("validFrom"));
            brochureDocument.setValidTo(jsonObj.getString("validTo"));
            brochureDocument.setOnlineFrom(jsonObj.getString("onlineFrom"));
            brochureDocument.setOnlineTo(jsonObj.getString("onlineTo"));
            brochureDocument.setNumberOfPages(jsonObj.getInt("numberOfPages"));
            brochureDocument.setDistributorName(jsonObj.getString("distributorName"));
            brochureDocument.setCoverImageURL(jsonObj.getString("coverImageURL"));
            brochureDocument.setHtml(jsonObj.getString("html"));
            // The trailing slash lets the html file name and the Pages and Resources folder names
            // be appended directly. htmlLocation is the file: URL under which the saved index.html
            // is later opened.
            String htmlDirOnDevice = getProductDir(context, productType) + "/" + brochureDocument.getId() + "/";
            brochureDocument.setHtmlLocation("file:///" + htmlDirOnDevice + HTML_FILE);

            JSONArray jsonArray = jsonObj.getJSONArray("pages");
            ArrayList<WISBrochureDocument.Pages> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                WISBrochureDocument.Pages object = new WISBrochureDocument.Pages();
                object.setPageNum(jsonArray.getJSONObject(i).getInt("page"));
                object.setUrl(jsonArray.getJSONObject(i).getString("url"));
                object.setFileName(jsonArray.getJSONObject(i).getString("fileName"));
                // localFilePath throws JSONException for a file name that resolves outside the
                // Pages folder. That rejects the whole document, not just the one page.
                object.setImageLocal(localFilePath(htmlDirOnDevice + IMAGES_DIR, object.getFileName()));
                list.add(object);
            }
            brochureDocument.setPages(list);

            jsonArray = jsonObj.getJSONArray("resources");
            ArrayList<WISBrochureDocument.Resources> resources = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                WISBrochureDocument.Resources object = new WISBrochureDocument.Resources();
                object.setUrl(jsonArray.getJSONObject(i).getString("url"));
                object.setFileName(jsonArray.getJSONObject(i).getString("fileName"));
                object.setUrlLocal(localFilePath(htmlDirOnDevice + RESOURCES_DIR, object.getFileName()));
                resources.add(object);
            }
            brochureDocument.setResources(resources);

            return brochureDocument;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Same parsing as for brochures, with two differences: there are no validFrom or validTo
     * fields, and distributorName is optional, like documentType. Any other missing key makes the
     * method return null.
     */
    private static WISPublicationDocument setPublicationDocument(Context context, WISDefinitions.ProductType productType, String jsonResponse) {
        JSONObject jsonObj;
        WISPublicationDocument publicationDocument;
        try {
            jsonObj = new JSONObject(jsonResponse);
            publicationDocument = new WISPublicationDocument();
            publicationDocument.setId(jsonObj.getInt("id"));

            if (jsonObj.has("documentType") && !jsonObj.isNull("documentType")) {
                publicationDocument.setDocumentType(jsonObj.getInt("documentType"));
            }

            publicationDocument.setTitle(jsonObj.getString("title"));
            publicationDocument.setOnlineFrom(jsonObj.getString("onlineFrom"));
            publicationDocument.setOnlineTo(jsonObj.getString("onlineTo"));
            publicationDocument.setNumberOfPages(jsonObj.getInt("numberOfPages"));
            if (jsonObj.has("distributorName") && !jsonObj.isNull("distributorName")) {
                publicationDocument.setDistributorName(jsonObj.getString("distributorName"));
            }
            publicationDocument.setCoverImageURL(jsonObj.getString("coverImageURL"));
            publicationDocument.setHtml(jsonObj.getString("html"));
            String htmlDirOnDevice = getProductDir(context, productType) + "/" + publicationDocument.getId() + "/";
            publicationDocument.setHtmlLocation("file:///" + htmlDirOnDevice + HTML_FILE);

            JSONArray jsonArray = jsonObj.getJSONArray("pages");
            ArrayList<WISPublicationDocument.Pages> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                WISPublicationDocument.Pages object = new WISPublicationDocument.Pages();
                object.setPageNum(jsonArray.getJSONObject(i).getInt("page"));
                object.setUrl(jsonArray.getJSONObject(i).getString("url"));
                object.setFileName(jsonArray.getJSONObject(i).getString("fileName"));
                object.setImageLocal(localFilePath(htmlDirOnDevice + IMAGES_DIR, object.getFileName()));
                list.add(object);
            }

            publicationDocument.setPages(list);
            jsonArray = jsonObj.getJSONArray("resources");
            ArrayList<WISPublicationDocument.Resources> resources = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                WISPublicationDocument.Resources object = new WISPublicationDocument.Resources();
                object.setUrl(jsonArray.getJSONObject(i).getString("url"));
                object.setFileName(jsonArray.getJSONObject(i).getString("fileName"));
                object.setUrlLocal(localFilePath(htmlDirOnDevice + RESOURCES_DIR, object.getFileName()));
                resources.add(object);
            }
            publicationDocument.setResources(resources);

            return publicationDocument;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves both paths canonically so that "..", "." and symlinks are followed before
     * comparing. For example, with baseDir .../42/Pages, "img1.jpg" passes, but "../../x" resolves
     * outside the folder and throws. The separator appended to basePath stops a sibling such as
     * .../42/PagesX from passing the prefix test.
     */
    private static String localFilePath(String baseDir, String fileName) throws JSONException {
        File base = new File(baseDir);
        File file = new File(base, fileName);
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new JSONException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            // Turning IOException into JSONException lets callers treat an unresolvable path like
            // a bad field, inside their single catch.
            throw new JSONException(e.getMessage());
        }
        // The returned path is the uncanonicalised baseDir plus the name, which matches the folder
        // layout getUrls downloads into.
        return baseDir + "/" + fileName;
    }

    /**
     * The TypeToken tells Gson which document class to build for the map values; keys come back as
     * Integer. If reading or parsing throws, the error is logged, and a null result is replaced by
     * a new empty map. Callers can therefore always call get, put and remove without a null check.
     */
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, Object> getProductDocument(Context context, WISDefinitions.ProductType productType) {

        Type type = null;

        switch (productType) {
            case WISProductTypeBrochure:
                type = new TypeToken<HashMap<Integer, WISBrochureDocument>>() {
                }.getType();
                break;
            case WISProductTypePublication:
                type = new TypeToken<HashMap<Integer, WISPublicationDocument>>() {
                }.getType();
                break;
            default:
                break;
        }

        HashMap<Integer, Object> products = null;

        try {
            products = new Gson().fromJson(WISJsonServices.getData(getProductDir(context, productType) + "/index.json"), type);
        } catch (Exception e) {
            Log.w(LOG, e.getCause());
        }

        return products == null ? new HashMap<Integer, Object>() : products;

    }

    /**
     * Returns an empty JSON object when the identifier is not in the index, because convertToJson
     * skips a null document. It returns null only when conversion throws.
     */
    public static JSONObject getJsonDocument(Context context, WISDefinitions.ProductType productType, int identifier) {

        HashMap<Integer, Object> products = getProductDocument(context, productType);

        Object page = products.get(identifier);

        JSONObject json = null;

        try {
            json = convertToJson(page, productType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    /**
     * Lists every saved document of the type, in the HashMap's iteration order, which is neither
     * by id nor by date.
     */
    protected static ArrayList<Object> offlineDocument(Context context, WISDefinitions.ProductType productType) {

        return getDocumentsList(getProductDocument(context, productType));

    }

    private static ArrayList<Object> getDocumentsList(HashMap<Integer, Object> offlineProducts) {

        ArrayList<Object> productList = new ArrayList<>();

        for (Map.Entry<Integer, Object> entry : offlineProducts.entrySet()) {
            productList.add(entry.getValue());
        }

        return productList;

    }


    /**
     * Produces one download job per page, aimed at <productDir>/<id>/Pages/, followed by one per
     * resource, aimed at .../Resources/. For example, brochure 42 with 3 pages and 2 resources
     * gives 5 jobs, the first three into .../brochure/42/Pages/. A null document gives an empty
     * list. Any other product type also gives an empty list, once the store path has been
     * computed.
     */
    public static ArrayList<WISDownloaderConf> getUrls(Object productDocument, WISDefinitions.ProductType productType, Context context) {
        ArrayList<WISDownloaderConf> listUrls = new ArrayList<>();
        if (productDocument == null) return listUrls;

        String storePath = getProductDir(context, productType);

        WISDownloaderConf downloaderConf;
        switch (productType) {
            case WISProductTypeBrochure:
                WISBrochureDocument brochureDocument = (WISBrochureDocument) productDocument;

                String storePathSpecific = storePath + "/" + brochureDocument.getId() + "/";

                for (WISBrochureDocument.Pages page : brochureDocument.getPages()) {
                    downloaderConf = new WISDownloaderConf();
                    downloaderConf.setUrl(page.getUrl());
                    downloaderConf.setStorageLocation(storePathSpecific + IMAGES_DIR + "/");
                    listUrls.add(downloaderConf);
                }

                for (WISBrochureDocument.Resources resource : brochureDocument.getResources()) {
                    downloaderConf = new WISDownloaderConf();
                    downloaderConf.setUrl(resource.getUrl());
                    downloaderConf.setStorageLocation(storePathSpecific + RESOURCES_DIR + "/");
                    listUrls.add(downloaderConf);
                }
                break;
            case WISProductTypePublication:
                WISPublicationDocument publicationDocument = (WISPublicationDocument) productDocument;

                storePathSpecific = storePath + "/" + publicationDocument.getId() + "/";

                for (WISPublicationDocument.Pages page : publicationDocument.getPages()) {
                    downloaderConf = new WISDownloaderConf();
                    downloaderConf.setUrl(page.getUrl());
                    downloaderConf.setStorageLocation(storePathSpecific + IMAGES_DIR + "/");
                    listUrls.add(downloaderConf);
                }

                for (WISPublicationDocument.Resources resource : publicationDocument.getResources()) {
                    downloaderConf = new WISDownloaderConf();
                    downloaderConf.setUrl(resource.getUrl());
                    downloaderConf.setStorageLocation(storePathSpecific + RESOURCES_DIR + "/");
                    listUrls.add(downloaderConf);
                }
                break;
            default:
                break;
        }

        return listUrls;

    }

    /**
     * Adds whole calendar days in the default time zone, so month and year rollover are handled.
     * For example, the 30th of a 31-day month plus 3 days gives the 2nd of the next month at the
     * same clock time. A zero or negative count returns the same instant as a new Date object.
     */
    public static Date getDate(Date date, int numberOfDays) {

        Calendar c = Calendar.getInstance();
        c.setTime(date);

        // Add no of days to generate the new Date
        if (numberOfDays > 0) {
            c.add(Calendar.DATE, numberOfDays);
        }

        return c.getTime();

    }

    /**
     * Milliseconds since the Unix epoch. This count does not depend on the device's time zone,
     * which is why it can serve as UTC time.
     */
    public static long getUtcTime() {
        return System.currentTimeMillis();
    }

    private static String getFileNameUrl(String url) {

        if (url == null || url.length() == 0) {
            return "";
        }

        int params = url.lastIndexOf('?');
        if (params > 0) {
            url = url.substring(0, params);
        }
        int slash = url.lastIndexOf(File.separatorChar);
        if (slash >= 0) {
            url = url.substring(slash + 1);
        }


        return url;

    }

    /**
     * Casts to the WISProductTypeDocument configuration classes, not to the saved document
     * classes. Other product types or modes return "".
     */
    public static String getProductURL(WISDefinitions.ProductType productType, Object productDocument, int widgetOrKiosk) {
        String productURL = "";

        switch (productType) {
            case WISProductTypeBrochure:
                WISProductTypeDocument.Brochure brochure = (WISProductTypeDocument.Brochure) productDocument;

                switch (widgetOrKiosk) {
                    case WIDGET:
                        String addQueryStringAttr = "";
                        if (brochure.getQueryStringAttr() != null) addQueryStringAttr = "&" + brochure.getQueryStringAttr();
                        Uri.Builder b = Uri.parse (brochure.getWidgetUrl()).buildUpon();
                        if (brochure.getRegion() != null) b.appendQueryParameter("region", brochure.getRegion());
                        if (brochure.getSlot() != null) b.appendQueryParameter("slot", brochure.getSlot());
                        if (brochure.getConfig() != null) b.appendQueryParameter("config", brochure.getConfig());
                        if (brochure.getApiKey() != null) b.appendQueryParameter("key", brochure.getApiKey());
                        productURL = b.toString() + addQueryStringAttr;
                        break;
                    // Kiosk mode joins strings directly: region is inserted without encoding, and
                    // slot, config and key are not added.
                    case KIOSK:
                        String addQueryStringAttr1 = "";
                        if (brochure.getQueryStringAttr() != null) addQueryStringAttr1 = "&" + brochure.getQueryStringAttr();
                        productURL = brochure.getKioskUrl() + "?region=" + brochure.getRegion() + addQueryStringAttr1;
                        break;
                    default:
                        break;
                }

                break;
            case WISProductTypePublication:
                WISProductTypeDocument.Publication publication = (WISProductTypeDocument.Publication) productDocument;

                // Same widget and kiosk URL building as the brochure branch, reading the
                // publication's configuration instead.
                switch (widgetOrKiosk) {
                    case WIDGET:
                        String addQueryStringAttr2 = "";
                        if (publication.getQueryStringAttr() != null) addQueryStringAttr2 = "&" + publication.getQueryStringAttr();
                        Uri.Builder b = Uri.parse (publication.getWidgetUrl()).buildUpon();
                        if (publication.getRegion() != null) b.appendQueryParameter("region", publication.getRegion());
                        if (publication.getSlot() != null) b.appendQueryParameter("slot", publication.getSlot());
                        if (publication.getConfig() != null) b.appendQueryParameter("config", publication.getConfig());
                        if (publication.getApiKey() != null) b.appendQueryParameter("key", publication.getApiKey());
                        productURL = b.toString() + addQueryStringAttr2;
                        break;
                    case KIOSK:
                        String addQueryStringAttr3 = "";
                        if (publication.getQueryStringAttr() != null) addQueryStringAttr3 = "&" + publication.getQueryStringAttr();
                        productURL = publication.getKioskUrl() + "?region=" + publication.getRegion() + addQueryStringAttr3;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return productURL;

    }

}

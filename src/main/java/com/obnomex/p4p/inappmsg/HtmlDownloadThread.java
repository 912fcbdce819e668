/*
 * Fetches a message's HTML content into the message's own directory as index.html, using the
 * message text as the URL. The body is written to a .part file first and renamed only after a 200
 * reply has been copied completely, so an interrupted download never leaves a truncated
 * index.html. Any leftover .part file is deleted at the end.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <h1>HtmlDownloadThread</h1>
 * Downloading a InappMessage-HTML into the target file.
 *
 */
class HtmlDownloadThread extends Thread {

    InappMessage message;

    public HtmlDownloadThread(InappMessage message){
        this.message=message;
    }

    @Override
    public void run() {
        FileOutputStream os=null;
        InputStream is=null;
        File tmp=null;
        try {
            File fil=message.getDownloadedHtmlMsgDir();
            if (!fil.isDirectory())fil.mkdirs();
            tmp=new File(fil,InappMessage.DOWNLOADED_HTML_FILENAME+".part");
            fil=new File(fil,InappMessage.DOWNLOADED_HTML_FILENAME);
            os=new FileOutputStream(tmp);

            okhttp3.OkHttpClient client=  HttpHelper.getHttpClient();
            okhttp3.Response res=client.newCall(new okhttp3.Request.Builder().url(message.getMessgeText()).build()).execute();
            // Any other status code writes nothing, and the empty .part file is removed in the
            // finally block.
            if (res.code()==200){
                is=res.body().byteStream();
                copyStreamOrFail(is,os);
                os.close();
                if (fil.exists()) fil.delete();
                tmp.renameTo(fil);
            }
        } catch (Throwable ignore){
        } finally {
            try {
                is.close();
            } catch (Throwable ignore2){}
            try {
                os.close();
            } catch (Throwable ignore2){}
            try {
                if (tmp!=null && tmp.exists()) tmp.delete();
            } catch (Throwable ignore2){}
        }

    }

    private static void copyStreamOrFail(InputStream input, OutputStream output) throws IOException {
        // Copies in 10 KiB chunks (10240 bytes) until read returns -1. I/O errors propagate to the
        // caller.
        byte[] buffer = new byte[1024 * 10];
        int bytesRead;
        while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static void copyStream(InputStream input, OutputStream output)
    {
        try {
            copyStreamOrFail(input, output);
        } catch (Exception ignore) {
        }
    }

    /**
     * true starts a new thread and returns at once. false runs the download on the caller's thread
     * and returns when it has finished.
     */
    public void startDownload(boolean async){
        if (async){
            start();
        } else {
            run();
        }
    }

}

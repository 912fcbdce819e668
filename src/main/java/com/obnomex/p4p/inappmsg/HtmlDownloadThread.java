package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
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
        try {
            File fil=message.getDownloadedHtmlMsgDir();
            if (!fil.isDirectory())fil.mkdirs();
            fil=new File(fil,InappMessage.DOWNLOADED_HTML_FILENAME);
            if (!fil.exists())
                fil.createNewFile();
            os=new FileOutputStream(fil);

            okhttp3.OkHttpClient client=  HttpHelper.getHttpClient();
            okhttp3.Response res=client.newCall(new okhttp3.Request.Builder().url(message.getMessgeText()).build()).execute();
            if (res.code()==200){
                is=res.body().byteStream();
                copyStream(is,os);
            }
        } catch (Throwable ignore){
        } finally {
            try {
                is.close();
            } catch (Throwable ignore2){}
            try {
                os.close();
            } catch (Throwable ignore2){}
        }

    }

    public static void copyStream(InputStream input, OutputStream output)
    {
        try {
            byte[] buffer = new byte[1024 * 10];

            int bytesRead = 0;
            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {

                output.write(buffer, 0, bytesRead);
            }
        } catch (Exception ignore) {
        }
    }

    public void startDownload(boolean async){
        if (async){
            start();
        } else {
            run();
        }
    }

}

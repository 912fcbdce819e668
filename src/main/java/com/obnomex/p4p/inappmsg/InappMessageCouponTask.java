/*
 * Redeems the coupon code carried by a message and turns the message into local HTML content. On a
 * background thread it redeems the code and lets the app apply the result. It then fetches an HTML
 * template from the URL in the message text and fills its placeholders with details of the
 * subscriptions and single issues whose product id matches the coupon. Finally it writes the page
 * as the message's index.html and switches the message type to HTML. On the main thread, a
 * successful run asks the current activity to show new in-app messages. Failures return false, and
 * most of them also confirm the message with the server.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4plib.R;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class InappMessageCouponTask extends P4PAsyncTask<InappMessage, Object, Boolean>{

    /**
     * Placeholders replaced in the template. A singular tag describes the first matching item; a
     * plural tag lists every matching item.
     */
    public static final String
            TAG_COUPON_ABO_START_DATE="{{COUPON_ABO_START_DATE}}",
            TAG_COUPON_ABO_END_DATE="{{COUPON_ABO_END_DATE}}",
            TAG_COUPON_DAYS="{{COUPON_DAYS}}",
            TAG_COUPON_PDF_PLACE="{{COUPON_PDF_PLACE}}",
            TAG_COUPON_PDF_PLACES="{{COUPON_PDF_PLACES}}",
            TAG_COUPON_SINGLE_ISSUE ="{{COUPON_SINGLE_ISSUE}}",
            TAG_COUPON_SINGLE_ISSUES ="{{COUPON_SINGLE_ISSUES}}";


    /**
     * Always returns false, so callers can return it directly. With confirm set, the message is
     * confirmed through the service without a listener.
     */
    protected boolean error(InappMessage msg,boolean confirm){
        if (msg!=null && confirm){
            InappMsgService.get().confirmMessage(null,msg);
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(InappMessage... params) {

            InappMessage msg=null;
            FileOutputStream out=null;
            try {
                msg=params[0];
                String coupon=msg.getStrParam("couponCode",null);
                if (coupon==null){
                    return error(msg,true);
                }
                Platform.PlatformResult couponRes=Platform.couponRedeem(coupon);
                // A communication failure with the platform returns without confirming the
                // message, unlike the missing-code and empty-result cases.
                if(!couponRes.comStatus){
                    return error(msg,false);
                }
                if(couponRes.result==null || ((Vector) couponRes.result).isEmpty()){
                    return error(msg,true);
                }

                App.get().processCouponResult((Vector)couponRes.result);

                // The date pattern and format strings come from app resources. The first-place
                // format receives group name, period, start date and end date in that order.
                DateFormat sdf=new SimpleDateFormat(App.get().getString(R.string.couponInappMsgDateFormat));
                String prodPeriod=null;
                String startDate=null;
                String endDate=null;
                String pdfPlaceName=null;
                String singleIssueName=null;

                String firstPdfPlaceFormat=App.get().getString(R.string.couponInappMsgFirstPdfPlaceFormat);
                String pdfPlaceFormat=App.get().getString(R.string.couponInappMsgPdfPlaceFormat);
                String headerSingleIssueFormat=App.get().getString(R.string.couponInappMsgFirstSingleIssueFormat);
                String singleIssueFormat=App.get().getString(R.string.couponInappMsgSingleIssueFormat);
                HttpHelper.Response hlpres=HttpHelper.RequestGet(msg.getMessgeText());
                if (!hlpres.commStatusOk()){
                    return error(msg,true);
                }

                AboModel.Item firstAbo=null;
                PdfPlaces places=App.get().getState().getPdfPlaces();
                StringBuilder pdfPlaces=new StringBuilder();
                StringBuilder singleIssues=new StringBuilder();
                // Only items whose product id is the coupon product prefix followed by this coupon
                // code are used.
                for (AboModel.Item abo : App.get().abo().getAllAbos()){
                    if (!abo.getProductId().equals(C.get.COUPON_PRODUCT_PREFFIX+coupon)){
                        continue;
                    }
                    if (abo instanceof AboModel.AboItem){
                        AboModel.AboItem item=(AboModel.AboItem) abo;
                        PdfGroup grp=places.findGroupById(item.getGroupId());
                        // The first subscription item fixes the days, the start and end dates and
                        // the single place name. Every subscription item adds a line to the place
                        // list.
                        if (firstAbo==null){
                            firstAbo=item;
                            prodPeriod=Integer.toString(item.getProdPeriod());
                            startDate=item.getStartDate()==null ? "" : sdf.format(item.getStartDate());
                            endDate=item.getEndDate()==null ? "" : sdf.format(item.getEndDate());
                            pdfPlaceName=String.format(firstPdfPlaceFormat,grp.getName(),prodPeriod,startDate,endDate);;
                        }
                        pdfPlaces.append(String.format(pdfPlaceFormat,grp.getName()));
                    } else if (abo instanceof AboModel.DocItem){
                        PdfDocument doc=places.findDocumentById(((AboModel.DocItem) abo).getIssueId());
                        // Single issues follow the same pattern: the first sets the header, and
                        // each adds a line with its name and formatted release date.
                        if (singleIssueName==null){
                            singleIssueName=String.format(headerSingleIssueFormat,doc.getName(),sdf.format(doc.getReleaseDateFull()));
                        }
                        singleIssues.append(String.format(singleIssueFormat,doc.getName(),sdf.format(doc.getReleaseDateFull())));
                    }
                }

                String haveHtml=(String)hlpres.getContent();
                // Values still null because no item matched become empty text. E.g. a template
                // saying 'valid {{COUPON_DAYS}} days' becomes 'valid 30 days' for a 30-day
                // subscription, or 'valid  days' with none.
                if (prodPeriod==null){
                    haveHtml=haveHtml.replace(TAG_COUPON_DAYS,"");
                } else {
                    haveHtml=haveHtml.replace(TAG_COUPON_DAYS,prodPeriod);
                }
                if(startDate==null){
                    haveHtml=haveHtml.replace(TAG_COUPON_ABO_START_DATE,"");
                } else {
                    haveHtml=haveHtml.replace(TAG_COUPON_ABO_START_DATE,startDate);
                }
                if (endDate==null){
                    haveHtml=haveHtml.replace(TAG_COUPON_ABO_END_DATE,"");
                } else {
                    haveHtml=haveHtml.replace(TAG_COUPON_ABO_END_DATE,endDate);
                }
                if (pdfPlaceName==null){
                    haveHtml=haveHtml.replace(TAG_COUPON_PDF_PLACE,"");
                } else {
                    haveHtml=haveHtml.replace(TAG_COUPON_PDF_PLACE,pdfPlaceName);
                }
                if (singleIssueName==null){
                    haveHtml=haveHtml.replace(TAG_COUPON_SINGLE_ISSUE,"");
                } else {
                    haveHtml=haveHtml.replace(TAG_COUPON_SINGLE_ISSUE,singleIssueName);
                }
                // List tags are replaced with the builders' text, which is empty when nothing
                // matched.
                haveHtml=haveHtml.replace(TAG_COUPON_SINGLE_ISSUES,singleIssues.toString());
                haveHtml=haveHtml.replace(TAG_COUPON_PDF_PLACES,pdfPlaces.toString());

                //store html
                File fil=msg.getDownloadedHtmlMsgDir();
                if (!fil.isDirectory())fil.mkdirs();
                fil=new File(fil,InappMessage.DOWNLOADED_HTML_FILENAME);
                if (!fil.exists())
                    fil.createNewFile();
                out=new FileOutputStream(fil);
                PrintWriter pw=new PrintWriter(new OutputStreamWriter(out,"utf-8"));
                pw.print(haveHtml);
                pw.flush();
                pw.close();
                // The file exists before the type becomes HTML, so getDownloadedHtmlMsgFileUrl
                // returns its URL. It does not start downloading the message text as HTML.
                msg.setType(InappMessage.TYPE_HTML);
                return true;

            } catch (Throwable t){
                return error(msg,true);
            } finally {
                if (out!=null){
                    try {
                        out.close();
                    } catch (Throwable ignore){}
                }
            }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result){
            try {
                // Exceptions from the UI call are ignored, so a failed refresh does not crash the
                // main thread.
                App.get().getCurrActivity().layoutShowNewInappMessages(null);
            } catch (Throwable ignore){
            }
        }
    }
}

/*
 * Holds one in-app message: its id, text, format, type, local confirmed and sync flags, and the
 * raw JSON object it was parsed from. That JSON also carries extra parameters such as couponCode
 * or resend. The message can be written and read both as an Android Parcel and through
 * DataOutput/DataInput, and both forms store the whole JSON when present, so those parameters
 * survive. Identity is the id alone, which is how the message cache recognises a message it
 * already holds.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

    private int mId;
    private String mMessgeText;
    private String mFormat;
    private String mType;
    private boolean mConfirmed;
    private boolean mSync;
    private File mDownloadedMsgFile;
    private JSONObject mJson;

    public static final String TYPE_PLAIN_TEXT="PLAIN";
    public static final String TYPE_HTML="HTML";
    public static final String TYPE_COUPON="COUPON";

    InappMessage(int id, String msgText, String format, String type, JSONObject json){
        mId=id;
        mMessgeText=msgText;
        mFormat=format;
        mType=type;
        mConfirmed=false;
        mSync=false;
        mJson=json;
    }

    /**
     * Reads fields in the order writeToParcel writes them. The stored text is tried as JSON first:
     * if it parses, the JSON is kept and the text becomes its msg value; otherwise the raw text is
     * used and mJson stays null.
     */
    InappMessage(Parcel in) {
        mId=in.readInt();
        mMessgeText=in.readString();
        try {
            mJson=new JSONObject(mMessgeText);
            mMessgeText=mJson.getString("msg");
        } catch (Throwable ignore) {
        }
        mFormat=in.readString();
        mType=in.readString();
        mConfirmed=in.readByte()==(byte)1 ? true : false;
        mSync=in.readByte()==(byte)1 ? true : false;
    }

    /**
     * Same layout and JSON fallback as the Parcel constructor, read in the order writeFields
     * writes.
     */
    InappMessage(DataInput in) throws IOException {
        mId=in.readInt();
        mMessgeText=in.readUTF();
        try {
            mJson=new JSONObject(mMessgeText);
            mMessgeText=mJson.getString("msg");
        } catch (Throwable ignore) {
        }
        mFormat=in.readUTF();
        mType=in.readUTF();
        mConfirmed=in.readBoolean();
        mSync=in.readBoolean();
    }

    /**
     * Field order must match the DataInput constructor, or existing caches no longer read back
     * correctly.
     */
    void writeFields(DataOutput out) throws IOException {
        out.writeInt(mId);
        out.writeUTF(mJson!=null ? mJson.toString() : mMessgeText);
        out.writeUTF(mFormat);
        out.writeUTF(mType);
        out.writeBoolean(mConfirmed);
        out.writeBoolean(mSync);
    }

    void setConfirmed(boolean confirm){
        mConfirmed=confirm;
    }

    void setSync(boolean sync){
        mSync=sync;
    }

    void setType (String type){
        mType=type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        InappMessage other = (InappMessage) obj;

        // Only the id is compared, so two messages with the same id but different text count as
        // equal. hashCode follows the same rule.
        if (mId != other.mId)
            return false;
        return true;
    }

    /**
     * Returns the directory named after the id under the service's content directory, e.g. id 42
     * gives <content dir>/42/.
     */
    public File getDownloadedHtmlMsgDir(){
        return new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath()+"/"+mId+"/");
    }

    /**
     * <h1>getDownloadedHtmlMsgFileUrl</h1><br />
     * Return the URL to the downloaded inAppMsg HTML-Content.<br/>
     * If the content is not downloaded yet and the message is of type HTML, the download is started in the background.
     * @return The URL to the downloaded inAppMsg HTML-Content or null (msg not downloaded yet)
     */
    public String getDownloadedHtmlMsgFileUrl(){
        // The file path is cached on the first call and is not serialized.
        if (mDownloadedMsgFile==null){
            mDownloadedMsgFile=new File(InappMsgService.get().getDownloadedMsgContentDir().getAbsolutePath()+"/"+mId+"/index.html");
        }
        if (mDownloadedMsgFile.exists()){
            return "file://"+mDownloadedMsgFile.getAbsolutePath();
        } else {
            // For an HTML message without the file, the download starts on a new thread and null
            // is returned, so callers must ask again later.
            if (getType().equals(InappMessage.TYPE_HTML)) {
                new HtmlDownloadThread(this).startDownload(true);
            }
        }
        return null;
    }

    public String getFormat() {
        return mFormat;
    }

    public Integer getId(){
        return mId;
    }

    public String getMessgeText() {
        return mMessgeText;
    }

    public int getResendAfterHours(){
        if (mJson==null)
            return -1;
        return mJson.optInt("resendAfterHours",-1);
    }

    public String getStrParam(String p, String def) {
        if (mJson==null)
            return def;
        return mJson.optString(p,def);
    }

    public String getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // For id 5 this gives 31 * 1 + 5 = 36.
        result = prime * result + mId;
        return result;
    }

    public boolean isConfirmed() {
        return mConfirmed;
    }

    public boolean isSync() {
        return mSync;
    }

    public boolean resend() {
        if (mJson==null)
            return  false;
        return mJson.optBoolean("resend",false);
    }

    /**
     * The flag lives in the JSON. For a message without JSON it is not stored, and resend() keeps
     * returning false.
     */
    public void setResend(boolean resend) {
        try {
            mJson.put("resend",resend);
        } catch (Throwable ignore){}
    }

    @Override
    public String toString() {
        return "InappMessage [mId=" + mId + ", mMessgeText=" + mMessgeText
                + ", mFormat=" + mFormat + ", mType=" + mType
                + ", mConfirmed=" + mConfirmed + ", mSync=" + mSync + "]";
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mJson!=null ? mJson.toString() : mMessgeText);
        dest.writeString(mFormat);
        dest.writeString(mType);
        dest.writeByte(mConfirmed ? (byte)1 : (byte)0);
        dest.writeByte(mSync ? (byte)1 : (byte)0);
    }

    public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
        public InappMessage createFromParcel(Parcel in) {
            return new InappMessage(in);
        }

        public InappMessage[] newArray(int size) {
            return new InappMessage[size];
        }
    };

    public static final String DOWNLOADED_HTML_FILENAME="index.html";
}

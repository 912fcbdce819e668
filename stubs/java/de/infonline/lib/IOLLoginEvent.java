// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): a login event.
package de.infonline.lib;

public class IOLLoginEvent {

    public enum IOLLoginEventType {
        Succeeded, Failed
    }

    private final IOLLoginEventType mType;
    private final String mCategory;

    public IOLLoginEvent(IOLLoginEventType type, String category, String comment) {
        mType = type;
        mCategory = category;
    }

    @Override
    public String toString() {
        return mType + " " + mCategory;
    }
}

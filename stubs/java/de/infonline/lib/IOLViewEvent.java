// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): a view event.
package de.infonline.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared, Disappeared
    }

    private final IOLViewEventType mType;
    private final String mCategory;

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
        mType = type;
        mCategory = category;
    }

    @Override
    public String toString() {
        return mType + " " + mCategory;
    }
}

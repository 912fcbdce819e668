// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): a view event.
package de.infonline.lib;

public class IOLViewEvent {

    public enum IOLViewEventType {
        Appeared, Disappeared
    }

    public IOLViewEvent(IOLViewEventType type, String category, String comment) {
    }
}

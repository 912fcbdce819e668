// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): the session types.
package de.infonline.lib;

public enum IOLSessionType {
    SZM
}

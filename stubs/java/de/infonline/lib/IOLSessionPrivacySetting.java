// Stand-in for the INFOnline measurement library (de.infonline.lib, served by no registry here): the privacy settings.
package de.infonline.lib;

public enum IOLSessionPrivacySetting {
    ACK
}

package com.obnomex.util.tts;

import java.util.ArrayList;
import java.util.List;

public class TTSUtils {

    /** Splits a text into utterances: one per line, lines split after each '.'; empty parts are dropped.
     * A text without any utterance gives one utterance, the text itself.
     */
    public static List<String> utterancesSeparetedByNewLinesAndDots(String text) {
        List<String> utterances = new ArrayList<String>();
        if (text == null) {
            return utterances;
        }

        // Splits on both \n and \r\n, so no \r is left at line ends.
        for (String line : text.split("\\r?\\n")) {
            int start = 0;
            while (start < line.length()) {
                int dot = line.indexOf('.', start);
                // The dot stays with its sentence: "a. b" gives "a." and "b".
                int end = (dot == -1) ? line.length() : dot + 1;
                String utterance = line.substring(start, end).trim();
                if (utterance.length() > 0) {
                    utterances.add(utterance);
                }
                start = end;
            }
        }

        if (utterances.isEmpty()) {
            // A blank text such as "  " or "" comes back as its own only utterance, so a non-null
            // text never gives an empty list.
            utterances.add(text);
        }
        return utterances;
    }
}

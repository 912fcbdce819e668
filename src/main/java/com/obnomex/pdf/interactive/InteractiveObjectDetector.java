package com.obnomex.pdf.interactive;

import java.util.List;

/** Finds objects of one kind in a gray page image (rows x columns, values 0..255). */
public interface InteractiveObjectDetector {

    /**
     * May throw; the factory logs the error and keeps what the other detectors found.
     */
    List<InteractiveObject> detect(int[][] image) throws Exception;
}

package com.dorvovan.oaf.device;

/**
 * Receives the progress of a firmware or file download.
 */
public interface IProcess {
    void updateProgress(UpdateProgress progress);
}

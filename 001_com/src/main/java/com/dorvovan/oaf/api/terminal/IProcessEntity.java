package com.dorvovan.oaf.api.terminal;

/**
 * Receives the progress of a firmware or core update (implemented by TerminalImpl).
 */
public interface IProcessEntity {
    void updateProgress(UpdateProgressEntity entity);
}

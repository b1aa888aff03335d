package com.dorvovan.common;

/**
 * A firmware or key file to send to the device: name, path on disk and length in bytes.
 */
public class FileBean {

    private String fileName;
    private String filePath;
    private int fileLength;

    public FileBean() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileLength() {
        return fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
}

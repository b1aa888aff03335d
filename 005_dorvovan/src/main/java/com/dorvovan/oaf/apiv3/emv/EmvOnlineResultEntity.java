package com.dorvovan.oaf.apiv3.emv;

/**
 * The entity class of the host's online authorisation result.
 */
public class EmvOnlineResultEntity {

    /**
     * Authorisation response code
     */
    private String rejCode;

    /**
     * Authorisation code
     */
    private String authCode;

    /**
     * Field 55 received from the host
     */
    private byte[] recvField55;

    /**
     * Terminal decision for the second GENERATE AC
     */
    private EmvTerminalDecisionForSecondGAC terminalDecisionSecondGAC;

    public String getRejCode() {
        return rejCode;
    }

    public void setRejCode(String rejCode) {
        this.rejCode = rejCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public byte[] getRecvField55() {
        return recvField55;
    }

    public void setRecvField55(byte[] recvField55) {
        this.recvField55 = recvField55;
    }

    public EmvTerminalDecisionForSecondGAC getTerminalDecisionSecondGAC() {
        return terminalDecisionSecondGAC;
    }

    public void setTerminalDecisionSecondGAC(EmvTerminalDecisionForSecondGAC terminalDecisionSecondGAC) {
        this.terminalDecisionSecondGAC = terminalDecisionSecondGAC;
    }
}

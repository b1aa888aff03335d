/*
 * Chooses RSA or SM2 as the EMV public key algorithm.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvAlgorithmTypeEnum {
    RSA,
    SM2
}
